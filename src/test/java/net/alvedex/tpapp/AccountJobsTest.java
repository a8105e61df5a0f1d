/*
 * Checks the account flows end to end against the test backend. Each test drives screens through
 * the AppTestBase helpers (launch, type, click, follow, waitUntil) and then reads the shared
 * Global.localData, the toasts that Robolectric records, and the server's own answers. Requests
 * run on real background threads, so every result is awaited by idling the main looper rather than
 * assumed right after a click. drawerList and drawerItem reach into the drawer's RecyclerView, and
 * galleriesAnswer asks the server directly with a saved token to see how it now treats that token.
 */
package net.alvedex.tpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mikepenz.fastadapter.FastAdapter;

import net.alvedex.materialdrawer.model.ShortDividerDrawerItem;
import net.alvedex.webservices.CategoryPostAsyncTask;
import net.alvedex.webservices.GalleryAsyncTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class AccountJobsTest extends AppTestBase {

    @Test
    public void logInSavesTheUserAndFetchesGalleriesAndCategories() throws Exception {
        ActivityHome home = logIn("mario", "segreta", false);

        assertEquals("Mario Rossi", ((TextView) home.findViewById(R.id.txtViewMainNome)).getText().toString());
        assertEquals("Vacanze", Global.localData.galleries.get(0).titolo_gallery);
        assertEquals("Eventi", Global.localData.categoriesPost.get(0).titolo_category);
        // Reloading from the settings file shows what was written to disk, not what is held in
        // memory: the user id is kept, and isLogged comes back false for a login made without
        // remember.
        Global.getLocalSettingsFile(home);
        assertEquals("mario", Global.localData.utente.id_utente);
        assertFalse(Global.localData.utente.isLogged);
    }

    @Test
    public void galleriesAndCategoriesKeepTheirCacheWhenTheRequestFailsAndShowTheServersRefusal() throws Exception {
        ActivityHome home = logIn("mario", "segreta", false);
        // A path the server does not serve makes both requests fail. get() waits for the
        // background part, and idling then runs the main-thread part of each task; after that the
        // two cached galleries and the two cached categories must still be there.
        new GalleryAsyncTask(0, null, home).execute(Constants.SERVER + "missing").get();
        new CategoryPostAsyncTask(null, home).execute(Constants.SERVER + "missing").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Global.localData.galleries.size());
        assertEquals(2, Global.localData.categoriesPost.size());

        // Once the session has ended, the server refuses the token. The toast record is reset
        // between the two tasks, so the second check cannot pass on the first task's toast.
        endSessionOnServer();
        new GalleryAsyncTask(0, null, home).execute(Constants.URL_GALLERY).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        new CategoryPostAsyncTask(null, home).execute(Constants.URL_CATEGORY_POST).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logInChecksItsFieldsAndShowsTheServersRefusal() throws Exception {
        ActivityLogin login = launch(ActivityLogin.class, new Intent());
        // With both fields empty, the username check fires first. A count of two shows that each
        // click produced exactly one local toast.
        click(login, R.id.txtViewLogin);
        assertEquals("Campo username non può essere vuoto", ShadowToast.getTextOfLatestToast());
        type(login, R.id.editTextUsername, "mario");
        click(login, R.id.txtViewLogin);
        assertEquals("Campo password non può essere vuoto", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());

        type(login, R.id.editTextPassword, "sbagliata");
        click(login, R.id.txtViewLogin);
        // A wrong password reaches the server, so the third toast arrives asynchronously.
        // Afterwards no screen may have been started.
        waitUntil(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("Username o password errati", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberedLoginLogsInByItselfOnlineAndGoesHomeOffline() throws Exception {
        logIn("mario", "segreta", true);

        // With remember set, a fresh login screen logs in by itself and moves to home, and the
        // user's full name is loaded again.
        follow(launch(ActivityLogin.class, new Intent()), ActivityHome.class);
        assertEquals("Mario Rossi", Global.localData.utente.nome_utente);

        // Offline, the remembered login goes straight to home, which is read from the first intent
        // the screen started.
        setOnline(false);
        ActivityLogin offline = launch(ActivityLogin.class, new Intent());
        assertEquals(ActivityHome.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unrememberedLoginStaysOnTheLoginScreen() throws Exception {
        logIn("mario", "segreta", false);

        ActivityLogin login = launch(ActivityLogin.class, new Intent());
        // Idles one second of main-looper time, so anything the screen has posted runs before the
        // check that it neither started another screen nor finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordRecoveryShowsTheServersMessageAndCloses() throws Exception {
        ActivityLogin login = launch(ActivityLogin.class, new Intent());
        click(login, R.id.txtViewPasswordDimenticata);
        ActivityResetPassword reset = follow(login, ActivityResetPassword.class);

        // With the username field empty, recovery is refused locally with a toast and no request
        // is sent.
        click(reset, R.id.txtViewRecupera);
        assertEquals("Inserire l'username", ShadowToast.getTextOfLatestToast());

        type(reset, R.id.editTextUsername, "mario");
        click(reset, R.id.txtViewRecupera);
        // The screen finishes only after the server answers, and the server's message is then the
        // latest toast.
        waitUntil(reset::isFinishing);
        assertEquals("Le istruzioni per il recupero della password sono state inviate a mario.rossi@mail.example",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeShowsTheAvatarAndItsTilesOpenTheScreensByRole() throws Exception {
        ActivityHome home = logIn("mario", "segreta", false);
        // The login flow sets Global.UserIcon. A width of 96 proves the image was actually
        // decoded, because images are decoded for real in these tests.
        Drawable avatar = Global.UserIcon;
        assertEquals(96, avatar.getIntrinsicWidth());

        // The add-photo tile opens the gallery chooser with insertDirectly set to true, while the
        // photogallery tile opens it with no such extra.
        click(home, R.id.viewAddPhoto);
        Intent insert = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityChooseGallery.class.getName(), insert.getComponent().getClassName());
        assertTrue(insert.getBooleanExtra("insertDirectly", false));
        click(home, R.id.viewPhotogallery);
        assertFalse(follow(home, ActivityChooseGallery.class).getIntent().hasExtra("insertDirectly"));
        storyboardTilesOpenTheCategoryPicker(home);
    }

    @Test
    public void homeTilesSayTheFunctionIsOffWithoutTheRole() throws Exception {
        ActivityLogin login = launch(ActivityLogin.class, new Intent());
        // This user lacks the roles that the tiles need, so each tile only shows a toast. The
        // reset before every click makes each assertion see that click's own toast.
        type(login, R.id.editTextUsername, "luca");
        type(login, R.id.editTextPassword, "luca123");
        click(login, R.id.txtViewLogin);
        ActivityHome home = follow(login, ActivityHome.class);

        for (int tile : new int[] {R.id.viewAddPhoto, R.id.viewPhotogallery, R.id.viewStoryBoard, R.id.viewNewPost}) {
            ShadowToast.reset();
            click(home, tile);
            assertEquals("Funzione non attiva", ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void drawerOpensWithTheShortDividerFirstAndItsItemsOpenTheirScreens() throws Exception {
        ActivityHome home = logIn("mario", "segreta", false);
        DrawerLayout drawer = home.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_layout);
        // The drawer opens with an animation. Sixty 16 ms frames (960 ms), with computeScroll
        // driven by hand, let the animation finish under the paused looper.
        home.textViewMenu.performClick();
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Adapter position 1 is the short divider. The positions from 2 to 6 map in order onto the
        // screens array, position 2 to index 0.
        assertTrue(((FastAdapter<?>) drawerList(home).getAdapter()).getItem(1) instanceof ShortDividerDrawerItem);

        Class<?>[] screens = {ActivityChooseGallery.class, ActivityCategoryPost.class, ActivityChooseGallery.class,
                ActivityCategoryPost.class, ActivityCredits.class};
        // For example, position 4 maps to screens[2], which is the gallery chooser again.
        for (int position = 2; position <= 6; position++) {
            drawerItem(home, position).itemView.performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals("position " + position, screens[position - 2].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void creditsAndPrivacyLinksStartTheirIntents() throws Exception {
        ActivityCredits credits = launch(ActivityCredits.class, new Intent());
        // Each link is checked through the intent it starts. The phone link dials, the email link
        // is wrapped in a chooser whose EXTRA_INTENT holds a SENDTO intent, and the web link opens
        // its address.
        click(credits, R.id.textViewPhone);
        Intent call = shadowOf(credits).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:00390000000000", call.getDataString());
        click(credits, R.id.textViewEmail);
        Intent mail = shadowOf(credits).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@studio.example", mail.getData().getSchemeSpecificPart());
        click(credits, R.id.textViewWeb);
        assertEquals("http://www.studio.example/", shadowOf(credits).getNextStartedActivity().getDataString());

        ActivityLogin login = launch(ActivityLogin.class, new Intent());
        // The privacy link on the login screen opens its page with ACTION_VIEW.
        click(login, R.id.txtPrivacy);
        Intent privacy = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://www.service.example/privacy.html", privacy.getDataString());
    }

    @Test
    public void logOutEndsTheSessionOnTheServerAndForgetsTheUser() throws Exception {
        ActivityHome home = logIn("mario", "segreta", true);
        String token = Global.localData.utente.unique_token;
        // While the session holds, the server's gallery answer for this token carries one tipo
        // value. Once logout has ended the session, it must carry another.
        assertTrue(galleriesAnswer(token).contains("\"tipo\":\"D\""));
        File image = new File(Global.appPath + Constants.PATH_PHOTO_IMAGES, "img101.jpg");
        // mkdirs and createNewFile both return true only when nothing exists yet, so this also
        // proves the folder started empty.
        assertTrue(image.getParentFile().mkdirs() && image.createNewFile());

        // Position 7 is the logout item, right after the five screen items.
        drawerItem(home, 7).itemView.performClick();
        follow(home, ActivityLogin.class);
        assertTrue(home.isFinishing());
        assertFalse(image.exists());
        Global.getLocalSettingsFile(home);
        assertNull(Global.localData.utente);
        // Polled, because the server learns of the logout only after the screen has already moved
        // on.
        waitUntil(() -> galleriesAnswer(token).contains("\"tipo\":\"E\""));
    }

    static RecyclerView drawerList(Activity activity) {
        // Idles first, so pending drawer layout work has run before the view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
    }

    static RecyclerView.ViewHolder drawerItem(Activity activity, int position) {
        // Returns null when no holder is laid out at that position; callers click its itemView
        // directly.
        return drawerList(activity).findViewHolderForAdapterPosition(position);
    }

    /** What the server answers to a gallery list request with this token. */
    static String galleriesAnswer(String token) {
        try {
            return new String(request("GET", Constants.URL_GALLERY + "?id_utente=mario", token, null), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Rethrown unchecked, so a BooleanSupplier given to waitUntil can call this.
            throw new AssertionError(e);
        }
    }
}
