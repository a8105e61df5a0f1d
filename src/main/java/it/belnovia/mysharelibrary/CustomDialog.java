/*
 * Builds and shows two kinds of borderless, undimmed Android dialogs, finding every layout, view
 * and string by resource name in the activity's package at runtime. showShareList fills a list
 * with SocialItem rows through ShareListAdapter. It reports either the tapped row or the cancel
 * button to the listener, then dismisses. ShowToast shows a non-cancelable message dialog with
 * both buttons hidden, and a ToastCloser thread dismisses it after mDuration seconds. The list
 * comes only from the second constructor and the message only from the first, so the other field
 * stays null.
 */
package it.belnovia.mysharelibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomDialog {

    /**
     * Seconds a ShowToast dialog stays up; each ShowToast call overwrites it, and a ToastCloser
     * reads it only when its thread runs.
     */
    private int mDuration = 3;
    private ICustomDialogListener eventListener = null;
    private Typeface mFont;
    /**
     * Dialog from the latest ShowToast call, null until the first one.
     */
    private Dialog mTipDialog;
    private String mMessaggio = null;
    private int mPosizione = 0;
    private EditText inp;
    private String mIDTipo;
    private Activity mActivity;
    private ArrayList<SocialItem> mLista;

    public CustomDialog(Typeface p_font, String p_messaggio, Activity activity) {
        mActivity = activity;
        mFont = p_font;
        mMessaggio = p_messaggio;
        mTipDialog = null;
    }

    public CustomDialog(Typeface p_font, ArrayList<SocialItem> p_lista, Activity activity) {
        mActivity = activity;
        mFont = p_font;
        mLista = p_lista;
        mTipDialog = null;
    }

    public void setScListener(ICustomDialogListener listener) {
        this.eventListener = listener;
    }

    public ICustomDialogListener getScListener() {
        return eventListener;
    }

    /**
     * Replaces any listener set earlier, and p_callertag is copied into every
     * CustomDialogEventArgs so the listener can tell which caller opened this list.
     */
    public void showShareList(Context _ctx, ICustomDialogListener p_listener, final String p_callertag) {

        setScListener(p_listener);

        LayoutInflater layoutInflater = LayoutInflater.from(_ctx);
        // getIdentifier returns 0 when no layout named listview exists, and inflating id 0 throws,
        // so the resource must be in the activity's package.
        int id_view = mActivity.getResources().getIdentifier("listview", "layout", mActivity.getPackageName());

        View promptView = layoutInflater.inflate(id_view, null);

        final Dialog dialog = new Dialog(_ctx);
        Window window = dialog.getWindow();
        // Overridden by the setLayout below once the content is set.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Window features must be requested before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        dialog.setContentView(promptView);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) _ctx.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Width is the screen width less 50 pixels, for example 1080 - 50 = 1030.
        window.setLayout(width - 50, WindowManager.LayoutParams.WRAP_CONTENT);
        //Text messaggio
        int id_title = mActivity.getResources().getIdentifier("share_title", "id", mActivity.getPackageName());
        TextView titleView = (TextView) promptView.findViewById(id_title);
        titleView.setTypeface(mFont);

        // Shown before the button and list are wired; the views are already inflated, so the
        // lookups below still work.
        dialog.show();
        final Button btnOK = (Button) promptView.findViewById(mActivity.getResources().getIdentifier("btnOk", "id", mActivity.getPackageName()));
        btnOK.setTypeface(mFont);
        // The int overload of setText loads the string resource named cancel_button.
        btnOK.setText(mActivity.getResources().getIdentifier("cancel_button", "string", mActivity.getPackageName()));

        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The button reports position -1 so the listener can tell it apart from a row,
                // which reports its 0-based index.
                if (eventListener != null)
                    eventListener.CustomDialogClosed("okonly",
                            new CustomDialogEventArgs(p_callertag, "positivo", "positivo", -1));

                dialog.dismiss();
            }
        });

        ShareListAdapter ea = new ShareListAdapter(_ctx, mActivity.getResources().getIdentifier("cell", "layout", mActivity.getPackageName()), mLista, mFont);
        ListView l = (ListView) promptView.findViewById(mActivity.getResources().getIdentifier("share_list", "id", mActivity.getPackageName()));

        l.setAdapter(ea);
        l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position is the row's index in mLista, so tapping the third row sends 2.
                if (eventListener != null)
                    eventListener.CustomDialogClosed("okonly", new CustomDialogEventArgs(p_callertag, "positivo", "positivo", position));
                dialog.dismiss();
            }
        });
    }

    /**
     * p_resource becomes the icon's background drawable and p_duration is in seconds, for example
     * 3 keeps the dialog open for about 3000 ms.
     */
    public void ShowToast(int p_resource, Context _ctx, int p_duration) {
        LayoutInflater layoutInflater = LayoutInflater.from(_ctx);

        mDuration = p_duration;

        int id_view = mActivity.getResources().getIdentifier("yes_no_dialog_box", "layout", mActivity.getPackageName());

        View promptView = layoutInflater.inflate(id_view, null);
        ImageView imv = (ImageView) promptView.findViewById(mActivity.getResources().getIdentifier("ic_question", "id", mActivity.getPackageName()));
        imv.setBackgroundResource(p_resource);

        // Each call overwrites mTipDialog; each closer keeps the dialog that was current when it
        // was made.
        mTipDialog = new Dialog(_ctx);
        Window window = mTipDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        mTipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        mTipDialog.setContentView(promptView);
        // The back key cannot close it, so only the ToastCloser dismisses it.
        mTipDialog.setCancelable(false);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) _ctx.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        window.setLayout(width - 50, WindowManager.LayoutParams.WRAP_CONTENT);

        // closes the dialog after mDuration seconds
        new ToastCloser().start();
        mTipDialog.show();

        final Button btnOK = (Button) promptView.findViewById(mActivity.getResources().getIdentifier("btnOk", "id", mActivity.getPackageName()));
        final Button btnNO = (Button) promptView.findViewById(mActivity.getResources().getIdentifier("btnCancel", "id", mActivity.getPackageName()));
        // The yes/no layout is reused with both buttons hidden, leaving only the icon and the
        // message.
        btnOK.setVisibility(View.GONE);
        btnNO.setVisibility(View.GONE);

        //Text messaggio
        TextView txtMessaggio = (TextView) promptView.findViewById(mActivity.getResources().getIdentifier("txt_messaggio", "id", mActivity.getPackageName()));
        txtMessaggio.setTypeface(mFont);
        txtMessaggio.setText(mMessaggio);
    }//show toast

    /**
     * Background thread that waits mDuration seconds and then dismisses the dialog that
     * mTipDialog held when the closer was made.
     */
    private class ToastCloser extends Thread {
        private final Dialog mDialog = mTipDialog;

        public void run() {
            try {
                // An interruption or other exception skips dismiss and is swallowed, so the dialog
                // then stays open.
                Thread.sleep(mDuration * 1000);
                mDialog.dismiss();
            } catch (Exception err) {
            }
        }// run
    }

}
