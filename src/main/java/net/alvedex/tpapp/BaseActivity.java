/*
 * Base activity that the app's screens extend for shared setup. onCreate fills the static Global
 * state on first use. setMenu swaps the action bar for a custom view and builds the side drawer.
 * Four public click listeners route to the gallery, photo, storyboard and post screens. setMenu
 * must run before setShareView or setMenuTitle, because the text views it binds are null until
 * then. User and content data are read from Global.localData, which the drawer's logout entry
 * replaces with an empty instance and saves back to disk.
 */
package net.alvedex.tpapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import net.alvedex.materialdrawer.model.ShortDividerDrawerItem;
import net.alvedex.webservices.LogOutAsyncTask;

public class BaseActivity extends AppCompatActivity {
    /**
     * Bound in setMenu from the custom action bar layout and hidden there; setMenuTitle makes it
     * visible with the given title.
     */
    public TextView txtViewNome;
    /**
     * Share icon drawn with the icon font, hidden until setShareView; its click calls share().
     */
    private TextView txtViewShare;
    /**
     * Menu icon, the one custom action bar view left visible by setMenu; a tap toggles the drawer.
     */
    public TextView textViewMenu;
    /**
     * Shows the user's name in upper case once setMenuTitle runs.
     */
    private TextView txtViewUser;

    /**
     * Only delegates, as does onRestoreInstanceState: the data these screens show lives in static
     * Global fields rather than in the saved bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Looks up the platform's navigation_bar_height dimension in pixels. getIdentifier returns 0
     * when the resource does not exist, and the method then returns 0 as well.
     */
    private int getNavigationBarHeight() {
        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * getActiveNetworkInfo gives null and the result is false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Statics outlive a single activity, so the font and an empty InternalData are created
        // only by the first activity of the process, or again once the process is recreated and
        // the statics are null.
        if(Global.localData == null) {
            Global.font = Typeface.createFromAsset(getAssets(), "Oswald-Regular.ttf");
            Global.localData = new InternalData();
        }
        // getPath has no trailing slash, which is why the Constants directory paths start with
        // one.
        if(Global.appPath == null)
            Global.appPath = getApplicationContext().getFilesDir().getPath();
    }

    /**
     * Requires setMenu to have run first, or txtViewShare is still null.
     */
    public void setShareView() {
        txtViewShare.setVisibility(View.VISIBLE);
    }

    /**
     * Also requires setMenu first. If localData or its user is null, the exception is caught and
     * printed, and the user view shows an empty name instead of failing.
     */
    public void setMenuTitle(String txt){
        txtViewNome.setVisibility(View.VISIBLE);
        txtViewNome.setText(txt);

        txtViewUser.setVisibility(View.VISIBLE);
        String name = "";
        try {
            name = Global.localData.utente.nome_utente.toUpperCase();
        } catch(Exception e) {
            e.printStackTrace();
        }
        txtViewUser.setText(name);

    }

    /**
     * Inflates the custom action bar view, gives each text view its font and glyph, and builds the
     * drawer with an account header for the current user. The title, user and share views start
     * hidden, so only the menu icon shows until setMenuTitle or setShareView is called.
     */
    public void setMenu() {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View mCustomView = inflater.inflate(R.layout.action_bar_main, null);

        // The icon font is loaded from assets on each call, unlike Global.font, which is created
        // once.
        Typeface fontAwesome  = Typeface.createFromAsset(getAssets(), Constants.FONT_AWESOME);

        txtViewNome = (TextView)mCustomView.findViewById(R.id.txtViewNome);
        txtViewNome.setTypeface(Global.font);
        txtViewNome.setVisibility(View.GONE);

        txtViewShare = (TextView)mCustomView.findViewById(R.id.txtViewShare);
        txtViewShare.setTypeface(fontAwesome);
        txtViewShare.setText(getString(R.string.fa_share_alt));
        txtViewShare.setVisibility(View.GONE);

        textViewMenu  = (TextView)mCustomView.findViewById(R.id.textViewMenu);
        textViewMenu.setTypeface(fontAwesome);
        textViewMenu.setText(getString(R.string.fa_bars));

        txtViewUser = (TextView)mCustomView.findViewById(R.id.txtViewUser);
        txtViewUser.setTypeface(Global.font);
        txtViewUser.setVisibility(View.GONE);

        // Hiding the home icon and the default title leaves only the inflated custom view in the
        // action bar.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(mCustomView);

        // Create the AccountHeader
        String name = "";
        // A missing user leaves the header name empty rather than aborting the menu setup.
        try {
            name = Global.localData.utente.nome_utente.toUpperCase();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // One fixed profile with the user icon. The selection list and profile switching are off,
        // so the header only displays the user.
        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .addProfiles(
                        new ProfileDrawerItem().withName(name).withIcon(Global.UserIcon).withTypeface(Global.font))
                .withSelectionListEnabled(false)
                .withProfileImagesClickable(true)
                .withAlternativeProfileHeaderSwitching(false)
                .withCloseDrawerOnProfileListClick(false)
                .withNameTypeface(Global.font)
                .withDividerBelowHeader(false)
                .build();

        //Create the drawer
        Drawer result = new DrawerBuilder()
                .withActivity(this)
                .withAccountHeader(headerResult) //set the AccountHeader we created earlier for the header
                .addDrawerItems(
                        new ShortDividerDrawerItem(),
                        new SecondaryDrawerItem().withName("PHOTOGALLERY").withIcon(this.getResources()
                                .getDrawable(R.drawable.ic_photogallery)).withIdentifier(2).withTypeface(Global.font),
                        new SecondaryDrawerItem().withName("STORYBOARD").withIcon(this.getResources()
                                .getDrawable(R.drawable.ic_storyboard)).withIdentifier(3).withTypeface(Global.font),
                        new SecondaryDrawerItem().withName("INSERISCI FOTO").withIcon(this.getResources()
                                .getDrawable(R.drawable.ic_scattafoto)).withIdentifier(4).withTypeface(Global.font),
                        new SecondaryDrawerItem().withName("INSERISCI POST").withIcon(this.getResources()
                                .getDrawable(R.drawable.ic_nuovopost)).withIdentifier(5).withTypeface(Global.font),
                        new SecondaryDrawerItem().withName("ACME SOFTWARE").withIcon(this.getResources()
                                .getDrawable(R.drawable.ic_logo_tp)).withIdentifier(6).withTypeface(Global.font),
                        new SecondaryDrawerItem().withName("LOGOUT").withIcon(this.getResources()
                                .getDrawable(R.drawable.ic_logout)).withIdentifier(7).withTypeface(Global.font)
                )
                .withOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // The handler matches on the clicked position, not on the identifiers set
                        // on the items, so inserting or reordering drawer items changes which
                        // action a row triggers. Positions 2 to 5 reuse the public listeners with
                        // a null view, which they never read.
                        if (position == 6) {
                            Intent i = new Intent(getApplicationContext(),
                                    ActivityCredits.class);
                            startActivity(i);
                        }

                        if (position == 2) {
                            toPhotogallery.onClick(null);
                        }

                        if (position == 3) {
                            toStoryboard.onClick(null);
                        }

                        if (position == 4) {
                            toInsertPhoto.onClick(null);
                        }

                        if (position == 5) {
                            toNewPost.onClick(null);
                        }

                        // Logout starts the logout request and then deletes the cached photo and
                        // post image files from all five local directories.
                        if (position == 7) {
                            LogOutAsyncTask logOutAsyncTask = new LogOutAsyncTask(BaseActivity.this);
                            logOutAsyncTask.execute(Constants.URL_LOGIN);

                            //Delete directory file
                            Global.deleteFilesOnPath(Global.appPath + Constants.PATH_PHOTO_TEMP_IMAGES);
                            Global.deleteFilesOnPath(Global.appPath + Constants.PATH_PHOTO_IMAGES);
                            Global.deleteFilesOnPath(Global.appPath + Constants.PATH_PHOTO_THUMB);
                            Global.deleteFilesOnPath(Global.appPath + Constants.PATH_POST_TEMP_IMAGES);
                            Global.deleteFilesOnPath(Global.appPath + Constants.PATH_POST_IMAGES);

                            // Saving the empty instance overwrites local.obj, so the stored user
                            // and lists do not come back on the next start. Finishing this
                            // activity after opening login removes it from the back stack.
                            Global.localData = new InternalData();
                            Global.writeLocalSettingsFile(getApplicationContext());

                            Intent i = new Intent(getApplicationContext(), ActivityLogin.class);
                            startActivity(i);
                            finish();
                        }

                        // Returning true marks the click as handled by this listener.
                        return true;
                    }
                })
                .build();

        textViewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap closes an open drawer and opens a closed one.
                if (result.isDrawerOpen()) {
                    result.closeDrawer();
                } else {
                    result.openDrawer();
                }
            }
        });

        txtViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
    }

    /**
     * Does nothing in this class. The share icon's listener calls it, so a subclass that overrides
     * it supplies the action.
     */
    protected void share() {

    }

    /**
     * With exactly one gallery, opens the add-photo screen for that gallery's id. With zero or
     * several galleries, opens the gallery chooser with the chooseGalleryForInsert and
     * insertDirectly extras set to true. Users without the gallery feature get a toast instead.
     */
    public View.OnClickListener toInsertPhoto = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(Global.localData.utente.enabledGallery()) {
                if (Global.localData.galleries.size() == 1) {
                    Intent i = new Intent(BaseActivity.this,
                            ActivityAddPhoto.class);
                    i.putExtra("ID_GALLERY", Global.localData.galleries.get(0).id_gallery);
                    startActivity(i);
                } else {
                    Intent i = new Intent(getApplicationContext(),
                            ActivityChooseGallery.class);
                    i.putExtra("chooseGalleryForInsert", true);
                    i.putExtra("insertDirectly", true);
                    startActivity(i);
                }
            } else {
                Toast.makeText(getApplicationContext(), "Funzione non attiva",
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Like toInsertPhoto, but it opens the gallery view. A null gallery list does nothing at all.
     * With zero or several galleries, each index and title is logged before the chooser opens
     * without extras.
     */
    public View.OnClickListener toPhotogallery = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(Global.localData.utente.enabledGallery()) {
                if (Global.localData.galleries != null) {
                    if (Global.localData.galleries.size() == 1) {
                        Intent i = new Intent(BaseActivity.this,
                                ActivityPhotogallery.class);
                        i.putExtra("ID_GALLERY", Global.localData.galleries.get(0).id_gallery);
                        startActivity(i);
                    } else {
                        Log.d("---...---->", ".....");
                        for (int i = 0; i < Global.localData.galleries.size(); i++) {
                            Log.d("Galnum->", String.valueOf(i));
                            Log.d("---GAL---->", Global.localData.galleries.get(i).titolo_gallery);
                        }

                        Intent i = new Intent(getApplicationContext(),
                                ActivityChooseGallery.class);
                        startActivity(i);
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), "Funzione non attiva",
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * A single category is opened directly. Any other count, none included, opens the category
     * picker in view mode.
     */
    public View.OnClickListener toStoryboard = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(Global.localData.utente.enabledStoryBoard()) {

                // InternalData starts categoriesPost as an empty list, so a fresh instance gives
                // size 0 and opens the picker.
                if (Global.localData.categoriesPost.size() != 1) {
                    Intent i = new Intent(getApplicationContext(), ActivityCategoryPost.class);
                    i.putExtra("willUseForInsertPost", false);
                    startActivity(i);
                } else {
                    Intent i = new Intent(getApplicationContext(), ActivityStoryboard.class);
                    // get(0) is reached only when the size is exactly 1.
                    i.putExtra("idCategory", Global.localData.categoriesPost.get(0).id_category);

                    startActivity(i);
                }
            } else {
                Toast.makeText(getApplicationContext(), "Funzione non attiva",
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Mirrors toStoryboard, except that the picker gets willUseForInsertPost set to true and a
     * single category goes straight to the new-post screen with its id.
     */
    public View.OnClickListener toNewPost = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(Global.localData.utente.enabledStoryBoard()) {
                if (Global.localData.categoriesPost.size() != 1) {
                    Intent i = new Intent(getApplicationContext(), ActivityCategoryPost.class);
                    i.putExtra("willUseForInsertPost", true);
                    startActivity(i);
                } else {
                    Intent i = new Intent(getApplicationContext(), ActivityNewPost.class);
                    i.putExtra("idCategory", Global.localData.categoriesPost.get(0).id_category);
                    startActivity(i);
                }
            } else {
                Toast.makeText(getApplicationContext(), "Funzione non attiva",
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Returning true makes the menu inflated from R.menu.main visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
