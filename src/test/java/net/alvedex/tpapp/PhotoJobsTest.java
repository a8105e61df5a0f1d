/*
 * Checks the photo flows: choosing a gallery, the photo grid, the detail screen, editing,
 * deleting, and new photos from the camera or the roll, both online and offline. Most tests log
 * in, open gallery row 0 through openGallery, and then check the screens, Global.localData through
 * DataManagement, the files under Global.appPath, and the server's own photo list. Offline changes
 * must stay in local data with syncToServer false until a later online save uploads them. photoAt
 * finds which photo a grid cell holds by clicking the cell and reading the ID_PHOTO extra of the
 * intent it starts.
 */
package net.alvedex.tpapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.alvedex.structures.Photo;
import net.alvedex.utility.DataManagement;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class PhotoJobsTest extends AppTestBase {

    /**
     * The folders under Global.appPath where the grid stores full images and thumbnails.
     */
    static final String IMAGES = "/tpAppLocalData/images/", THUMBS = "/tpAppLocalData/thummbimages/";

    @Test
    public void chooseGalleryListsTheTitlesAndOpensTheGridOrTheInsertion() throws Exception {
        ActivityHome home = logIn("mario", "segreta", false);
        click(home, R.id.viewPhotogallery);
        ActivityChooseGallery choose = follow(home, ActivityChooseGallery.class);
        ListView list = choose.findViewById(R.id.listViewPhotoGallery);
        // The seed data has two galleries. Tapping row 1 passes ID_GALLERY 12 and row 0 passes 11;
        // a missing extra would read as the default 0 and fail.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Montagna", titleOfRow(list, 1));
        ActivityPhotogallery grid = tapRow(choose, R.id.listViewPhotoGallery, 1, ActivityPhotogallery.class);
        assertEquals(12, grid.getIntent().getIntExtra("ID_GALLERY", 0));

        // The add-photo tile sends the same chooser to ActivityAddPhoto for the tapped gallery,
        // not to the grid.
        click(home, R.id.viewAddPhoto);
        ActivityChooseGallery insert = follow(home, ActivityChooseGallery.class);
        ActivityAddPhoto add = tapRow(insert, R.id.listViewPhotoGallery, 0, ActivityAddPhoto.class);
        assertEquals(11, add.getIntent().getIntExtra("ID_GALLERY", 0));
    }

    @Test
    public void gridShowsTheServersPhotosSavesThemAndReloadsOnPull() throws Exception {
        ActivityPhotogallery grid = openGallery(logIn("mario", "segreta", false), 0);
        // The grid shows the gallery title in upper case.
        assertEquals("VACANZE", ((TextView) grid.findViewById(R.id.textViewMyPhoto)).getText().toString());
        // Photo 102's image and thumbnail are saved in the background; the offline part below
        // depends on those files.
        waitUntil(() -> new File(Global.appPath + IMAGES + "img102.jpg").exists()
                && new File(Global.appPath + THUMBS + "img102.jpg").exists());

        assertEquals("Barca", photoAt(grid, 1).titolo_foto);
        // Renames photo 102 directly on the server. Calling the pull-to-refresh listener must then
        // bring the new title into the grid and stop the refresh indicator.
        put(Constants.URL_PHOTO, "id_utente=mario&id_foto=102&titolo_foto=Veliero&descrizione_foto=");
        SwipeRefreshLayout swipe = grid.findViewById(R.id.swipeContainer);
        // SwipeRefreshLayout has no getter for its listener, so refreshListener reads it by
        // reflection and the call acts as the user's pull.
        refreshListener(swipe).onRefresh();
        waitUntil(() -> "Veliero".equals(photoAt(grid, 1).titolo_foto) && !swipe.isRefreshing());

        // Offline, a fresh grid builds its cells from local data and the saved thumbnails.
        setOnline(false);
        ActivityPhotogallery offline = launch(ActivityPhotogallery.class, grid.getIntent());
        GridView offlineGrid = offline.findViewById(R.id.gridView);
        assertEquals(2, offlineGrid.getAdapter().getCount());
        View cell = offlineGrid.getAdapter().getView(1, null, offlineGrid);
        assertNotNull(((ImageView) cell.findViewById(R.id.picture)).getDrawable());
        // Once photo 101's thumbnail is deleted, rebinding the reused cell to position 0 must
        // clear the image it held for position 1 rather than keep it.
        new File(Global.appPath + THUMBS + "img101.jpg").delete();
        offlineGrid.getAdapter().getView(0, cell, offlineGrid);
        assertNull(((ImageView) cell.findViewById(R.id.picture)).getDrawable());
    }

    @Test
    public void detailShowsThePhotoAndOpensItFullScreen() throws Exception {
        ActivityPhotogallery grid = openGallery(logIn("mario", "segreta", false), 0);
        ActivityPhotogalleryDetail detail = openPhoto(grid, 0);
        assertEquals("Spiaggia", ((EditText) detail.findViewById(R.id.editTextDescription)).getText().toString());
        // The detail screen shows the insertion date as day-month-year, a dash, then hour:minute.
        assertEquals("02-10-2026 - 10:30", ((TextView) detail.findViewById(R.id.txtViewData)).getText().toString());
        ImageView image = detail.findViewById(R.id.imgAddPhoto);
        // The full image loads asynchronously; the wait ends on a decoded bitmap more than 100
        // pixels wide.
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 100);

        image.performClick();
        ActivityFullScreenImage full = follow(detail, ActivityFullScreenImage.class);
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) full.findViewById(R.id.imgFullScreen)).getDrawable();
        // sameAs compares pixels, so the full-screen screen must show the same picture the detail
        // screen held.
        assertTrue(shown.getBitmap().sameAs(((BitmapDrawable) image.getDrawable()).getBitmap()));
    }

    @Test
    public void editingTheTitleGoesToTheServerOnlineAndIsQueuedOffline() throws Exception {
        ActivityPhotogallery grid = openGallery(logIn("mario", "segreta", false), 0);
        ActivityPhotogalleryDetail detail = openPhoto(grid, 0);
        // An empty title is refused locally with a toast, before any request.
        type(detail, R.id.editTextDescription, "");
        click(detail, R.id.viewModifica);
        assertEquals("Il titolo della foto è obbligatorio.", ShadowToast.getTextOfLatestToast());

        type(detail, R.id.editTextDescription, "Alba");
        click(detail, R.id.viewModifica);
        // Online, the screen closes only after the server confirms, and the new title is then in
        // the server's list.
        waitUntil(detail::isFinishing);
        assertEquals("Foto modificata", ShadowToast.getTextOfLatestToast());
        assertTrue(serverPhotos(11).contains("\"titolo_foto\":\"Alba\""));

        // Offline, the edit finishes at once: the title is kept in the local photo list with
        // syncToServer false, and the server never sees it.
        setOnline(false);
        ActivityPhotogalleryDetail offline = openPhoto(grid, 1);
        type(offline, R.id.editTextDescription, "Veliero");
        click(offline, R.id.viewModifica);
        assertTrue(offline.isFinishing());
        Photo queued = Global.localData.photo.get(0);
        assertEquals("Veliero", queued.titolo_foto);
        assertFalse(queued.syncToServer);
        assertFalse(serverPhotos(11).contains("Veliero"));
    }

    @Test
    public void deletingRemovesASyncedPhotoOnTheServerAndAnUnsyncedOneLocally() throws Exception {
        ActivityPhotogallery grid = openGallery(logIn("mario", "segreta", false), 0);
        ActivityPhotogalleryDetail detail = openPhoto(grid, 0);
        // After confirmation, a synced photo is deleted on the server and then from the saved
        // local data, as reloading the settings file shows. A fresh grid then holds one photo.
        click(detail, R.id.imgViewDelete);
        confirm();
        waitUntil(detail::isFinishing);
        assertFalse(serverPhotos(11).contains("\"id_foto\":\"101\""));
        Global.getLocalSettingsFile(detail);
        assertNull(DataManagement.getPhoto(101));
        ActivityPhotogallery reloaded = launch(ActivityPhotogallery.class, grid.getIntent());
        waitUntil(() -> ((GridView) reloaded.findViewById(R.id.gridView)).getAdapter().getCount() == 1);

        // Photo 7 exists only in local data, so deleting it needs no server: the screen removes it
        // and is already finishing right after the dialog.
        Photo local = new Photo();
        local.id_foto = 7;
        local.id_gallery = 11;
        Global.localData.photo.add(local);
        ActivityPhotogalleryDetail unsynced = launch(ActivityPhotogalleryDetail.class,
                new Intent().putExtra("ID_PHOTO", 7));
        click(unsynced, R.id.imgViewDelete);
        confirm();
        assertFalse(Global.localData.photo.contains(local));
        assertTrue(unsynced.isFinishing());
    }

    @Test
    public void photoChangesRefusedByTheServerSayWhyAndStayUnsynced() throws Exception {
        ActivityPhotogallery grid = openGallery(logIn("mario", "segreta", false), 0);
        // With the session ended, every change is refused. The edit stays unsynced, the delete
        // keeps photo 102 and shows the refusal, and the upload of a local-only photo is refused
        // too.
        endSessionOnServer();
        ActivityPhotogalleryDetail edit = openPhoto(grid, 0);
        type(edit, R.id.editTextDescription, "Alba");
        click(edit, R.id.viewModifica);
        waitUntil(edit::isFinishing);
        assertFalse(DataManagement.getPhoto(101).syncToServer);

        ShadowToast.reset();
        ActivityPhotogalleryDetail delete = openPhoto(grid, 1);
        click(delete, R.id.imgViewDelete);
        confirm();
        waitUntil(() -> delete.isFinishing() && REFUSED.equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(DataManagement.getPhoto(102));

        Photo local = new Photo();
        local.id_foto = 7;
        local.id_gallery = 11;
        local.titolo_foto = "Faro";
        local.data_inserimento = "01-12-2026 - 10:00";
        Global.localData.photo.add(local);
        // Puts photo 7's picture in tempimages, named img plus the photo id, where the detail
        // screen reads it for the upload.
        new File(Global.appPath + "/tpAppLocalData/tempimages").mkdirs();
        Files.copy(Paths.get("stubs/server/data/img103.jpg"), Paths.get(Global.appPath + "/tpAppLocalData/tempimages/img7.jpg"));
        ShadowToast.reset();
        ActivityPhotogalleryDetail upload = launch(ActivityPhotogalleryDetail.class, new Intent().putExtra("ID_PHOTO", 7));
        click(upload, R.id.viewModifica);
        waitUntil(upload::isFinishing);
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertFalse(local.syncToServer);
    }

    @Test
    public void newPhotoFromTheRollLeavesThePickedPictureAsItIsAndGivesUpOnAPickWithoutAFile() throws Exception {
        ActivityPhotogallery grid = openGallery(logIn("mario", "segreta", false), 0);
        click(grid, R.id.viewAddPhoto);
        ActivityAddPhoto add = follow(grid, ActivityAddPhoto.class);
        click(add, R.id.viewDalRullino);
        ActivityNewPhoto newPhoto = follow(add, ActivityNewPhoto.class);
        // The screen asks the gallery for a result; the test answers with a file URI in
        // DCIM/Camera under the cache directory.
        ShadowActivity.IntentForResult roll = shadowOf(newPhoto).getNextStartedActivityForResult();
        File camera = new File(newPhoto.getCacheDir(), "DCIM/Camera");
        camera.mkdirs();
        Path picked = Files.copy(Paths.get("stubs/server/data/img103.jpg"), camera.toPath().resolve("IMG_1.jpg"));
        shadowOf(newPhoto).receiveResult(roll.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked.toFile())));
        assertNotNull(((ImageView) newPhoto.findViewById(R.id.imgAddPhoto)).getDrawable());
        // The picked file must keep its bytes, and DCIM must still hold only Camera, so the app
        // read the pick without rewriting it or copying it there.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/img103.jpg")), Files.readAllBytes(picked));
        assertEquals(1, camera.getParentFile().list().length);

        // A content URI with no file behind it makes the screen give up and finish.
        Uri noFile = Uri.parse("content://media/external/images/media/1");
        shadowOf(newPhoto).receiveResult(roll.intent, Activity.RESULT_OK, new Intent().setData(noFile));
        assertTrue(newPhoto.isFinishing());
    }

    @Test
    public void newPhotoFromTheCameraIsUploadedAndListed() throws Exception {
        ActivityPhotogallery grid = openGallery(logIn("mario", "segreta", false), 0);
        ActivityNewPhoto newPhoto = takePhoto(grid);
        click(newPhoto, R.id.viewSalva);
        // Saving without a title is refused with a toast, and the screen stays open.
        assertEquals("Errore titolo vuoto ", ShadowToast.getTextOfLatestToast());

        type(newPhoto, R.id.editTextDescription, "Gabbiano");
        click(newPhoto, R.id.viewSalva);
        // Online, the save uploads the photo and returns to the grid, which then lists three
        // cells; the new photo is stored as id 104.
        ActivityPhotogallery listed = follow(newPhoto, ActivityPhotogallery.class);
        waitUntil(() -> ((GridView) listed.findViewById(R.id.gridView)).getAdapter().getCount() == 3);
        Photo added = DataManagement.getPhoto(104);
        assertEquals("Gabbiano", added.titolo_foto);
        assertTrue(added.syncToServer);
        assertTrue(serverPhotos(11).contains("\"titolo_foto\":\"Gabbiano\""));
        // More than 1000 bytes served as img104.jpg shows that the image itself was uploaded, not
        // just its data.
        assertTrue(fetch(Constants.URL_CLIENT_GALLERY + "img104.jpg").length > 1000);
    }

    @Test
    public void newPhotoOfflineIsQueuedAndUploadedFromItsDetailOnceOnline() throws Exception {
        ActivityPhotogallery grid = openGallery(logIn("mario", "segreta", false), 0);
        ActivityNewPhoto newPhoto = takePhoto(grid);
        // Going offline after the camera result but before the save queues the photo. It comes
        // first in the grid, unsynced, and its cell has an opaque red background, 0xFFFF0000.
        setOnline(false);
        type(newPhoto, R.id.editTextDescription, "Faro");
        click(newPhoto, R.id.viewSalva);
        ActivityPhotogallery queued = follow(newPhoto, ActivityPhotogallery.class);
        GridView gridView = queued.findViewById(R.id.gridView);
        // Counts laid-out child views rather than adapter items, because the background checked
        // next belongs to a child view.
        waitUntil(() -> gridView.getChildCount() == 3);
        Photo photo = photoAt(queued, 0);
        assertEquals("Faro", photo.titolo_foto);
        assertFalse(photo.syncToServer);
        assertEquals(0xFFFF0000, ((ColorDrawable) gridView.getChildAt(0).getBackground()).getColor());

        setOnline(true);
        // Logging in again online keeps the queued photo in local data. Saving it from its detail
        // screen uploads it, marks it synced, and replaces its local id with the server's, 104.
        logIn("mario", "segreta", false);
        Photo kept = DataManagement.getPhoto(photo.id_foto);
        assertEquals("Faro", kept.titolo_foto);
        ActivityPhotogalleryDetail detail = launch(ActivityPhotogalleryDetail.class, new Intent().putExtra("ID_PHOTO", kept.id_foto));
        click(detail, R.id.viewModifica);
        waitUntil(detail::isFinishing);
        assertTrue(kept.syncToServer);
        assertEquals(104, kept.id_foto);
        assertTrue(serverPhotos(11).contains("\"titolo_foto\":\"Faro\""));
    }

    /** Opens the gallery at this row of the chooser, from the home tile, once its photos are in. */
    static ActivityPhotogallery openGallery(ActivityHome home, int row) throws InterruptedException {
        click(home, R.id.viewPhotogallery);
        ActivityChooseGallery choose = follow(home, ActivityChooseGallery.class);
        ActivityPhotogallery grid = tapRow(choose, R.id.listViewPhotoGallery, row, ActivityPhotogallery.class);
        // Waits for exactly two photos, the count of the seed galleries, so tests never act on an
        // empty grid.
        waitUntil(() -> ((GridView) grid.findViewById(R.id.gridView)).getAdapter().getCount() == 2);
        return grid;
    }

    static ActivityPhotogalleryDetail openPhoto(ActivityPhotogallery grid, int position) throws InterruptedException {
        return tapRow(grid, R.id.gridView, position, ActivityPhotogalleryDetail.class);
    }

    /** Goes from the grid to the camera and hands back a picture, as the camera app would. */
    static ActivityNewPhoto takePhoto(ActivityPhotogallery grid) throws Exception {
        click(grid, R.id.viewAddPhoto);
        ActivityAddPhoto add = follow(grid, ActivityAddPhoto.class);
        click(add, R.id.viewScattaFoto);
        ActivityNewPhoto newPhoto = follow(add, ActivityNewPhoto.class);
        // The same camera request also sits in the plain started list. It is taken off here so
        // that a later follow does not find it first.
        ShadowActivity.IntentForResult camera = shadowOf(newPhoto).getNextStartedActivityForResult();
        shadowOf(newPhoto).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a picture to the output URI the app chose, as a camera app would, before
        // delivering RESULT_OK.
        Files.copy(Paths.get("stubs/server/data/img103.jpg"), Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(newPhoto).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertNotNull(((ImageView) newPhoto.findViewById(R.id.imgAddPhoto)).getDrawable());
        return newPhoto;
    }

    static Photo photoAt(ActivityPhotogallery grid, int position) {
        GridView gridView = grid.findViewById(R.id.gridView);
        gridView.performItemClick(null, position, 0);
        // The click starts the detail screen. Reading its intent consumes it, so a later follow
        // does not meet it; a missing ID_PHOTO reads as -1.
        return DataManagement.getPhoto(shadowOf(grid).getNextStartedActivity().getIntExtra("ID_PHOTO", -1));
    }

    static String titleOfRow(AdapterView<?> list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.txtViewTitolo)).getText().toString();
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after pressing the positive button, so work posted by the dialog's click handler
        // has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String serverPhotos(int gallery) throws Exception {
        return new String(fetch(Constants.URL_PHOTO + "?id_utente=mario&id_gallery=" + gallery), "UTF-8");
    }

    static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) throws Exception {
        // Reads the private mListener field of the support library's SwipeRefreshLayout; the name
        // must match that class's field.
        java.lang.reflect.Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) field.get(swipe);
    }
}
