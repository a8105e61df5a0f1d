/*
 * Offers the same two photo-source choices as the add-photo screen but returns the choice to the
 * caller as the activity result code instead of starting another screen. Take-photo finishes with
 * 1, camera roll with 0 and back with -1. A caller that used startActivityForResult can therefore
 * branch on those three values.
 */
package net.alvedex.tpapp;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ActivityAddPostPhoto extends BaseActivity {


    //region variabili

    private TextView textViewNewPost, textView3;
    private RelativeLayout viewScattaFoto, viewDalRullino;

    public static final int PICK_IMAGE = 222;
    public static final int MEDIA_TYPE_IMAGE = 222;

    //endregion

    // region override Activity


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the activity_add_photo layout, so the same view ids are looked up below as in
        // ActivityAddPhoto.
        setContentView(R.layout.activity_add_photo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setMenu();
        setMenuTitle("INSERISCI FOTO");

        textViewMenu.setText(getString(R.string.fa_chevron_left));
        textViewMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        textView3 = (TextView) findViewById(R.id.textView3);
        textViewNewPost = (TextView) findViewById(R.id.textViewNewPost);
        viewScattaFoto = (RelativeLayout) findViewById(R.id.viewScattaFoto);
        viewDalRullino = (RelativeLayout) findViewById(R.id.viewDalRullino);

        viewScattaFoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(1);// 1 = scatta foto
                finish();
            }
        });

        viewDalRullino.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(0); // 0 = prendi da galleria
                finish();
            }
        });

        textView3.setTypeface(Global.font);
        textViewNewPost.setTypeface(Global.font);
    }

    @Override
    public void onBackPressed() {
        // The result code must be set before finish for it to reach the caller. The value -1 lets
        // the caller tell a dismissed screen from 0 (roll) and 1 (camera).
        setResult(-1);
        finish();
        super.onBackPressed();
    }

    // endregion
}
