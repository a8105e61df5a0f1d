/*
 * Shows a credits page with contact details and makes the phone, email and web entries tappable,
 * each passed to another app through an implicit Intent. Text labels use the shared Global.font.
 * The three icon views use a Font Awesome typeface loaded from assets and show glyph strings from
 * the resources.
 */
package net.alvedex.tpapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

public class ActivityCredits extends BaseActivity {

    //region variabili

    private TextView textViewWeb, textViewEmail, textViewPhone, lblContacts, textViewPowered, iconWeb, iconEmail, iconPhone, lblInfo;

    //endregion

    // region override Activity


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credits);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setMenu();
        setMenuTitle("CREDITS");

        textViewMenu.setText(getString(R.string.fa_chevron_left));
        textViewMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        textViewPowered = (TextView) findViewById(R.id.textViewPowered);
        textViewWeb = (TextView) findViewById(R.id.textViewWeb);
        textViewEmail = (TextView) findViewById(R.id.textViewEmail);
        textViewPhone = (TextView) findViewById(R.id.textViewPhone);
        iconPhone = (TextView) findViewById(R.id.iconPhone);
        iconWeb = (TextView) findViewById(R.id.iconWeb);
        iconEmail = (TextView) findViewById(R.id.iconEmail);
        lblContacts = (TextView) findViewById(R.id.lblContacts);
        lblInfo = (TextView) findViewById(R.id.lblInfo);

        textViewWeb.setTypeface(Global.font);
        textViewEmail.setTypeface(Global.font);
        textViewPhone.setTypeface(Global.font);
        lblInfo.setTypeface(Global.font);
        lblContacts.setTypeface(Global.font);

        // Loaded from assets on each onCreate. The glyph strings set just below render as icons
        // only with this typeface applied.
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        iconPhone.setTypeface(font);
        iconWeb.setTypeface(font);
        iconEmail.setTypeface(font);
        iconPhone.setText(getString(R.string.fa_phone_square));
        iconWeb.setText(getString(R.string.fa_globe));
        iconEmail.setText(getString(R.string.fa_envelope));

        //Chiamata al numero di contatto
        textViewPhone.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number, and needs no permission.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:00390000000000"));
                // startActivity throws ActivityNotFoundException if no installed app handles the
                // dial Intent.
                startActivity(callIntent);
            }
        });

        textViewEmail.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // ACTION_SENDTO with a mailto Uri limits matching apps to email clients. The
                // subject and body extras are passed as empty strings.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","info@studio.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                // The chooser wraps the Intent so the user picks an app from a list titled with
                // the given text, instead of a default handler being used.
                startActivity(Intent.createChooser(emailIntent, "Invia email..."));
            }
        });

        textViewWeb.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String url = "http://www.studio.example/";
                // An ACTION_VIEW Intent on an http Uri is normally resolved to a browser.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    // endregion
}
