/*
 * Builds the home screen: loads the user's avatar once into Global.UserIcon, shows the user's name
 * and wires four tiles to navigation listeners. The avatar URL is Constants.URL_CLIENT_AVATAR
 * followed by the user's path_avatar. It is fetched by UtenteIconLoaderAsyncTask, whose result is
 * awaited with get() inside onCreate. The listeners toInsertPhoto, toPhotogallery, toStoryboard
 * and toNewPost are inherited, since this class does not declare them.
 */
package net.alvedex.tpapp;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutionException;

import net.alvedex.webservices.UtenteIconLoaderAsyncTask;

public class ActivityHome extends BaseActivity {

    //region variabili
    private TextView lblBenvenuto, lblSeparateLine, txtViewMainNome, textView1, textView2, textView3, textViewNewPost;
    private RelativeLayout viewAddPhoto, viewNewPost, viewPhotogallery, viewStoryBoard;

    //endregion

    // region override Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {
            // The static cache means the download runs only while no icon is stored; later home
            // screens reuse the stored value.
            if (Global.UserIcon == null) {

                // get() waits for the task's result before onCreate continues. If it throws,
                // Global.UserIcon stays null and the next onCreate tries again.
                Global.UserIcon = new UtenteIconLoaderAsyncTask().execute(Constants.URL_CLIENT_AVATAR+Global.localData.utente.path_avatar).get();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        setMenu();

        //Referenze
        lblBenvenuto        = (TextView) findViewById(R.id.lblBenvenuto);
        txtViewMainNome     = (TextView) findViewById(R.id.txtViewMainNome);
        lblSeparateLine     = (TextView) findViewById(R.id.lblSeparateLine);
        textView1           = (TextView) findViewById(R.id.textView1);
        textView2           = (TextView) findViewById(R.id.textView2);
        textView3           = (TextView) findViewById(R.id.textView3);
        textViewNewPost     = (TextView) findViewById(R.id.textViewNewPost);
        viewAddPhoto        = (RelativeLayout) findViewById(R.id.viewAddPhoto);
        viewPhotogallery    = (RelativeLayout) findViewById(R.id.viewPhotogallery);
        viewStoryBoard      = (RelativeLayout) findViewById(R.id.viewStoryBoard);
        viewNewPost         = (RelativeLayout) findViewById(R.id.viewNewPost);
        //endRegion

        //Settaggio font

        lblBenvenuto.setTypeface(Global.font);
        txtViewMainNome.setTypeface(Global.font);
        // Passing the current typeface back in applies bold on top of Global.font rather than
        // replacing it.
        txtViewMainNome.setTypeface(txtViewMainNome.getTypeface(), Typeface.BOLD);
        textView1.setTypeface(Global.font);
        textView2.setTypeface(Global.font);
        textView3.setTypeface(Global.font);
        textViewNewPost.setTypeface(Global.font);

        //endRegion

        txtViewMainNome.setText(Global.localData.utente.nome_utente);


        // Each tile gets a shared listener object, so the navigation behaviour lives in the
        // superclass, not in this screen.
        viewAddPhoto.setOnClickListener(toInsertPhoto);
        viewPhotogallery.setOnClickListener(toPhotogallery);
        viewStoryBoard.setOnClickListener(toStoryboard);
        viewNewPost.setOnClickListener(toNewPost);
    }
    // endregion

}
