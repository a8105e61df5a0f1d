/*
 * Shows two choices for adding a photo to a gallery and hands the choice on to ActivityNewPhoto.
 * The gallery id arrives in the launching Intent's "ID_GALLERY" extra and is kept in idGallery. It
 * is forwarded unchanged, together with a "TAKE_FOTO" flag: 1 for the take-photo view and 0 for
 * the camera-roll view. The toolbar chevron only triggers the normal back behaviour.
 */
package net.alvedex.tpapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ActivityAddPhoto extends BaseActivity {


    //region variabili

    private int idGallery;
    private TextView textViewNewPost, textView3;
    private RelativeLayout viewScattaFoto, viewDalRullino;

    //endregion

    // region override Activity


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is absent the id defaults to 0, and that 0 is then forwarded to
        // ActivityNewPhoto as is.
        idGallery = this.getIntent().getIntExtra("ID_GALLERY",0);
        setContentView(R.layout.activity_add_photo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setMenu();
        setMenuTitle("INSERISCI FOTO");

        // textViewMenu is set up by setMenu from BaseActivity. Here its text becomes a
        // left-chevron glyph, and tapping it acts like the system back key.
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
                Intent i = new Intent(ActivityAddPhoto.this, ActivityNewPhoto.class);
                i.putExtra("ID_GALLERY",idGallery);
                // A TAKE_FOTO of 1 selects the camera path. The camera-roll listener below sends 0
                // with the same gallery id.
                i.putExtra("TAKE_FOTO",1);
                ActivityAddPhoto.this.startActivity(i);
            }
        });

        viewDalRullino.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ActivityAddPhoto.this, ActivityNewPhoto.class);
                i.putExtra("ID_GALLERY",idGallery);
                i.putExtra("TAKE_FOTO",0);
                ActivityAddPhoto.this.startActivity(i);
            }
        });

        textView3.setTypeface(Global.font);
        textViewNewPost.setTypeface(Global.font);
    }

    // endregion
}
