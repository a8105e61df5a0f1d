/*
 * Drives the post screens the way a user would, through Robolectric: the home tiles lead to the
 * category list, then to the storyboard, the post detail and the new-post screen. After each step
 * the tests check that Global.localData, DataManagement and the server's post list for the
 * category agree. Every test logs in as the same user, and the static helpers at the end chain
 * those screens together; ShareJobsTest reuses openStoryboard and openPost. Server calls, image
 * downloads and list reloads finish asynchronously, so results are polled with waitUntil rather
 * than asserted at once. setOnline switches the app between sending to the server and keeping
 * changes locally as unsynced.
 */
package net.alvedex.tpapp;

import static net.alvedex.tpapp.PhotoJobsTest.confirm;
import static net.alvedex.tpapp.PhotoJobsTest.refreshListener;
import static net.alvedex.tpapp.PhotoJobsTest.titleOfRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import net.alvedex.structures.Post;
import net.alvedex.utility.DataManagement;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PostJobsTest extends AppTestBase {

    @Test
    public void categoriesListTheTitlesAndOpenTheStoryboardOrANewPost() throws Exception {
        ActivityHome home = logIn("mario", "segreta", false);
        click(home, R.id.viewStoryBoard);
        ActivityCategoryPost categories = follow(home, ActivityCategoryPost.class);
        ListView list = categories.findViewById(R.id.listViewPhotoGallery);
        // The category list holds two rows here, and row 1 is titled "Notizie".
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Notizie", titleOfRow(list, 1));
        ActivityStoryboard storyboard = tapRow(categories, R.id.listViewPhotoGallery, 1, ActivityStoryboard.class);
        // Each screen gets its category through the "idCategory" extra, with 0 meaning the extra
        // is missing: row 1 gives 22, while openNewPost taps row 0 and gives 21.
        assertEquals(22, storyboard.getIntent().getIntExtra("idCategory", 0));
        assertEquals(21, openNewPost(home).getIntent().getIntExtra("idCategory", 0));

        // With Global.localData.categoriesPost emptied, the tile check below runs again with no
        // categories cached.
        Global.localData.categoriesPost.clear();
        storyboardTilesOpenTheCategoryPicker(home);
    }

    @Test
    public void storyboardShowsTheCategorysPostsWithTheirImagesAndReloadsOnPull() throws Exception {
        // Row 0 is category 21, and the wait in openStoryboard returns once its single post, 201,
        // is listed.
        ActivityStoryboard storyboard = openStoryboard(logIn("mario", "segreta", false), 0, 1);
        ListView list = storyboard.findViewById(R.id.listViewPost);
        assertEquals("Mostra fotografica", titleOfRow(list, 0));
        // The post image is saved under postimages with the post id in its name, and the download
        // runs in the background, so the test polls for the file.
        waitUntil(() -> new File(Global.appPath + "/tpAppLocalData/postimages/img201.jpg").exists());

        // This changes post 201 on the server only, so the new title can reach the list only
        // through the refresh.
        put(Constants.URL_POST, "id_utente=mario&id_post=201&titolo_post=Vernissage&descrizione_post=Apertura"
                + "&data_evento=2026/11/10-18:00:00&link_esterno=");
        SwipeRefreshLayout swipe = storyboard.findViewById(R.id.swipeContainer);
        // The refresh listener is invoked directly instead of through a swipe gesture.
        refreshListener(swipe).onRefresh();
        // Both conditions are needed: the new title proves the reload happened, and a stopped
        // spinner proves the refresh finished rather than just started.
        waitUntil(() -> "Vernissage".equals(storyboard.posts.get(0).titolo_post) && !swipe.isRefreshing());
    }

    @Test
    public void deletingFromTheStoryboardNeedsTheServerForSyncedPostsOnly() throws Exception {
        ActivityStoryboard storyboard = openStoryboard(logIn("mario", "segreta", false), 0, 1);
        // This local post has no server copy, and it is given id 3 and category 21 so that it
        // joins post 201 in this storyboard.
        Post local = new Post();
        local.id_post = 3;
        local.id_category = 21;
        Global.localData.post.add(local);
        // setSpecificPosts rebuilds the list from Global.localData, so the synced post 201 is row
        // 0 and the local post is row 1.
        storyboard.setSpecificPosts();
        ListView list = storyboard.findViewById(R.id.listViewPost);

        setOnline(false);
        // While offline, deleting the synced row is refused with a toast and the row stays.
        deleteRow(list, 0);
        assertEquals("Nessuna connessione", ShadowToast.getTextOfLatestToast());
        // The local row needs no server, so it is removed from Global.localData even offline,
        // leaving one row.
        deleteRow(list, 1);
        assertFalse(Global.localData.post.contains(local));
        assertEquals(1, list.getAdapter().getCount());

        setOnline(true);
        // Once online, the synced post is deleted on the server; the toast comes after that reply,
        // so the test waits for it.
        deleteRow(list, 0);
        waitUntil(() -> "Post eliminato".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(serverPosts(21).contains("\"id_post\":\"201\""));
        // Post 201 must still be absent after Global.getLocalSettingsFile is called again, so the
        // removal cannot live only in memory.
        Global.getLocalSettingsFile(storyboard);
        assertNull(DataManagement.getPost(201));
    }

    @Test
    public void postChangesRefusedByTheServerSayWhyAndStayUnsynced() throws Exception {
        ActivityStoryboard storyboard = openStoryboard(logIn("mario", "segreta", false), 0, 1);
        // With the session ended on the server, every post request that follows is refused.
        endSessionOnServer();
        ActivityPostDetail detail = openPost(storyboard, 0);
        type(detail, R.id.editTextTitolo, "Vernissage");
        click(detail, R.id.imgViewSave);
        // The detail closes even though the server refused the save, and the edited post keeps
        // syncToServer false.
        waitUntil(detail::isFinishing);
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertFalse(DataManagement.getPost(201).syncToServer);

        // Resetting the toasts keeps the wait below from matching the REFUSED toast left by the
        // save.
        ShadowToast.reset();
        deleteRow(storyboard.findViewById(R.id.listViewPost), 0);
        waitUntil(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newPostWithAPhotoFromTheGalleryIsSentAndListed() throws Exception {
        ActivityNewPost newPost = openNewPost(logIn("mario", "segreta", false));
        ShadowActivity.IntentForResult chooser = choosePhoto(newPost, R.id.viewDalRullino);
        // copy writes a real file into the cache, so the picked Uri points at readable image
        // bytes.
        Intent picked = new Intent().setData(Uri.fromFile(copy("img101.jpg", newPost)));
        shadowOf(newPost).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        // A BitmapDrawable in the photo slot shows that the picked file was decoded.
        assertTrue(((ImageView) newPost.findViewById(R.id.imgAddPhoto)).getDrawable() instanceof BitmapDrawable);

        fill(newPost, "Concerto", "In piazza", "https://www.concerto.example/");
        click(newPost, R.id.imgViewSave);
        // Saving opens the storyboard of the post's category.
        ActivityStoryboard storyboard = follow(newPost, ActivityStoryboard.class);
        // Two posts means post 201 plus the new one, which the server numbers 203.
        waitUntil(() -> storyboard.posts.size() == 2);
        Post sent = DataManagement.getPost(203);
        assertTrue(sent.syncToServer);
        // The photo is renamed after the server's id, so 203 gives img203.jpg.
        assertEquals("img203.jpg", sent.path_foto);
        // More than 1000 bytes served back shows that the image itself was uploaded, not just its
        // name.
        assertTrue(fetch(Constants.URL_CLIENT_GALLERY_POST + "img203.jpg").length > 1000);
    }

    @Test
    public void newPostGivesUpOnAPickWithoutAFile() throws Exception {
        ActivityNewPost newPost = openNewPost(logIn("mario", "segreta", false));
        ShadowActivity.IntentForResult chooser = choosePhoto(newPost, R.id.viewDalRullino);
        // A content Uri with no file behind it makes the new-post screen finish instead of showing
        // a photo.
        Intent noFile = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        shadowOf(newPost).receiveResult(chooser.intent, Activity.RESULT_OK, noFile);
        assertTrue(newPost.isFinishing());
    }

    @Test
    public void newPostWithoutAPhotoIsSentAndItsFieldsAreRequired() throws Exception {
        ActivityNewPost newPost = openNewPost(logIn("mario", "segreta", false));
        // Fields are checked in order: the title first, then the description. The link is
        // optional, as the third save shows.
        click(newPost, R.id.imgViewSave);
        assertEquals("Il titolo del post è obbligatorio.", ShadowToast.getTextOfLatestToast());
        fill(newPost, "Concerto", "", "");
        click(newPost, R.id.imgViewSave);
        assertEquals("La descrizione del post è obbligatoria.", ShadowToast.getTextOfLatestToast());

        fill(newPost, "Concerto", "In piazza", "");
        click(newPost, R.id.imgViewSave);
        ActivityStoryboard storyboard = follow(newPost, ActivityStoryboard.class);
        assertEquals("Post inserito", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> storyboard.posts.size() == 2);
        assertTrue(serverPosts(21).contains("\"titolo_post\":\"Concerto\""));
        // A post sent without a photo keeps an empty path_foto.
        assertEquals("", DataManagement.getPost(203).path_foto);
    }

    @Test
    public void newPostOfflineIsQueuedAndSentFromItsDetailOnceOnline() throws Exception {
        ActivityNewPost newPost = openNewPost(logIn("mario", "segreta", false));
        ShadowActivity.IntentForResult camera = choosePhoto(newPost, R.id.viewScattaFoto);
        // The camera intent carries the file Uri the camera should write to.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Copying the test image to that path plays the camera's part; Files.copy throws if the
        // file already exists.
        Files.copy(Paths.get("stubs/server/data/img101.jpg"), Paths.get(output.getPath()));
        // The result intent is empty because the photo is read from the output file, not from the
        // intent.
        shadowOf(newPost).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertTrue(((ImageView) newPost.findViewById(R.id.imgAddPhoto)).getDrawable() instanceof BitmapDrawable);
        setOnline(false);
        fill(newPost, "Concerto", "In piazza", "");
        click(newPost, R.id.imgViewSave);
        ActivityStoryboard storyboard = follow(newPost, ActivityStoryboard.class);
        // Offline, the save only queues the post, so the storyboard lists just this unsynced post.
        assertEquals(1, storyboard.posts.size());
        Post queued = storyboard.posts.get(0);
        assertFalse(queued.syncToServer);

        setOnline(true);
        ActivityPostDetail detail = openPost(storyboard, 0);
        // Saving from the detail of a queued post sends it once the app is online.
        click(detail, R.id.imgViewSave);
        waitUntil(detail::isFinishing);
        assertTrue(queued.syncToServer);
        // The queued object itself receives the server's id 203.
        assertEquals(203, queued.id_post);
        // The count is taken by identity, so exactly one entry in Global.localData is this object;
        // a copy added alongside it would not be counted.
        assertEquals(1, Global.localData.post.stream().filter(post -> post == queued).count());
        // After sending, the queued photo is stored under postimages with the new id's name.
        assertTrue(new File(Global.appPath + "/tpAppLocalData/postimages/img203.jpg").exists());
        assertTrue(serverPosts(21).contains("\"titolo_post\":\"Concerto\""));
    }

    @Test
    public void postDetailShowsThePostAndSavesEditsOnlineOrQueuesThemOffline() throws Exception {
        ActivityStoryboard storyboard = openStoryboard(logIn("mario", "segreta", false), 0, 1);
        ActivityPostDetail detail = openPost(storyboard, 0);
        assertEquals("Mostra fotografica", text(detail, R.id.editTextTitolo));
        assertEquals("Inaugurazione della mostra", text(detail, R.id.editTextDescription));
        assertEquals("https://www.mostra.example/", text(detail, R.id.editTextLink));
        ImageView image = detail.findViewById(R.id.imgAddPhoto);
        // The photo loads asynchronously, so both conditions are polled; a BitmapDrawable 100
        // pixels wide or less does not count.
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 100);
        // Tapping the photo opens it full screen.
        image.performClick();
        follow(detail, ActivityFullScreenImage.class);

        // Clearing the description gives the same required-field toast as on the new-post screen.
        type(detail, R.id.editTextDescription, "");
        click(detail, R.id.imgViewSave);
        assertEquals("La descrizione del post è obbligatoria.", ShadowToast.getTextOfLatestToast());
        type(detail, R.id.editTextDescription, "Apertura al pubblico");
        click(detail, R.id.imgViewSave);
        waitUntil(detail::isFinishing);
        // The toast is read only after the detail finishes, because it follows the server's reply.
        assertEquals("Post modificato", ShadowToast.getTextOfLatestToast());
        assertTrue(serverPosts(21).contains("\"descrizione_post\":\"Apertura al pubblico\""));

        setOnline(false);
        ActivityPostDetail offline = openPost(storyboard, 0);
        type(offline, R.id.editTextTitolo, "Vernissage");
        click(offline, R.id.imgViewSave);
        // Offline, the detail finishes at once without waiting for a reply.
        assertTrue(offline.isFinishing());
        // The edit is kept locally, with syncToServer false, and the server's copy keeps its old
        // title.
        assertFalse(Global.localData.post.get(0).syncToServer);
        assertFalse(serverPosts(21).contains("Vernissage"));
    }

    @Test
    public void postDetailDeletesASyncedPostOnTheServer() throws Exception {
        ActivityStoryboard storyboard = openStoryboard(logIn("mario", "segreta", false), 0, 1);
        ActivityPostDetail detail = openPost(storyboard, 0);
        // Delete asks for confirmation first; confirm answers that dialog.
        click(detail, R.id.imgViewDelete);
        confirm();
        waitUntil(detail::isFinishing);
        assertEquals("Post eliminato", ShadowToast.getTextOfLatestToast());
        assertTrue(Global.localData.post.isEmpty());
        assertFalse(serverPosts(21).contains("\"id_post\":\"201\""));
        // The list must still be empty after Global.getLocalSettingsFile is called again.
        Global.getLocalSettingsFile(detail);
        assertTrue(Global.localData.post.isEmpty());
    }

    /** Opens the storyboard at this row of the categories, from the home tile, once it lists count posts. */
    static ActivityStoryboard openStoryboard(ActivityHome home, int row, int count) throws InterruptedException {
        click(home, R.id.viewStoryBoard);
        ActivityCategoryPost categories = follow(home, ActivityCategoryPost.class);
        ActivityStoryboard storyboard = tapRow(categories, R.id.listViewPhotoGallery, row, ActivityStoryboard.class);
        // count must equal the number of posts the category holds, or the wait cannot succeed.
        waitUntil(() -> storyboard.posts.size() == count);
        return storyboard;
    }

    /** The new post screen for the first category, from the home tile. */
    static ActivityNewPost openNewPost(ActivityHome home) throws InterruptedException {
        click(home, R.id.viewNewPost);
        // Row 0 is category 21, as the first test shows.
        return tapRow(follow(home, ActivityCategoryPost.class), R.id.listViewPhotoGallery, 0, ActivityNewPost.class);
    }

    /**
     * Tapping a row of the storyboard opens that post's detail.
     */
    static ActivityPostDetail openPost(ActivityStoryboard storyboard, int position) throws InterruptedException {
        return tapRow(storyboard, R.id.listViewPost, position, ActivityPostDetail.class);
    }

    /**
     * Taps the photo, picks this choice (camera or roll) on the choice screen, hands its result back
     * to the new post screen, and returns the picker that it then starts.
     */
    static ShadowActivity.IntentForResult choosePhoto(ActivityNewPost newPost, int choiceButton) throws InterruptedException {
        // The photo slot first opens a separate choice screen, and only after that screen's result
        // does the new-post screen start the camera or the gallery.
        click(newPost, R.id.imgAddPhoto);
        ActivityAddPostPhoto choice = follow(newPost, ActivityAddPostPhoto.class);
        click(choice, choiceButton);
        // The choice button sets a result and closes the choice screen.
        assertTrue(choice.isFinishing());
        ShadowActivity.IntentForResult request = shadowOf(newPost).getNextStartedActivityForResult();
        // Robolectric does not return the choice screen's result by itself, so its code and intent
        // are handed to the request that started it.
        shadowOf(newPost).receiveResult(request.intent, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
        // Discards the next plain start the shadow recorded, so it cannot be mistaken later for a
        // screen a test follows.
        shadowOf(newPost).getNextStartedActivity();
        // This is the camera or gallery launch that the new-post screen made after reading the
        // choice.
        return shadowOf(newPost).getNextStartedActivityForResult();
    }

    static File copy(String name, Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        // The source path is relative to the working directory, and Files.copy throws if the
        // target is already in the cache.
        Files.copy(Paths.get("stubs/server/data", name), file.toPath());
        return file;
    }

    static void fill(ActivityNewPost newPost, String title, String description, String link) {
        type(newPost, R.id.editTextTitolo, title);
        type(newPost, R.id.editTextDescription, description);
        type(newPost, R.id.editTextLink, link);
    }

    static void deleteRow(ListView list, int position) {
        // The row is built straight from the adapter, so the click does not depend on which rows
        // are laid out.
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.imgViewDelete).performClick();
        // Each delete icon asks for confirmation, and confirm accepts it.
        confirm();
    }

    static String text(Activity activity, int id) {
        // id must name an EditText, or the cast throws ClassCastException.
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    static String serverPosts(int category) throws Exception {
        // Returns the server's JSON list for the category; callers search it for quoted fragments
        // such as "\"id_post\":\"201\"", so ids appear there as strings.
        return new String(fetch(Constants.URL_POST + "?id_utente=mario&id_category=" + category), StandardCharsets.UTF_8);
    }
}
