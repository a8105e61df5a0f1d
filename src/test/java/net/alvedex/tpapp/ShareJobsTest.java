/*
 * Checks the share dialog that the post detail and photo detail screens open. The dialog always
 * lists facebook, instagram, twitter and Altro as rows 0 to 3, so pick and tweet select targets by
 * these positions. Each target's result is read from the intents the screen starts, captured by
 * Robolectric's shadows; apps are made present by registering their packages with the shadow
 * package manager. The photo shares run with a StrictMode policy that detects network use and must
 * leave that policy unchanged. The test then resets it to LAX so the following steps don't run
 * under it.
 */
package net.alvedex.tpapp;

import static net.alvedex.tpapp.PhotoJobsTest.openGallery;
import static net.alvedex.tpapp.PhotoJobsTest.openPhoto;
import static net.alvedex.tpapp.PostJobsTest.openPost;
import static net.alvedex.tpapp.PostJobsTest.openStoryboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareJobsTest extends AppTestBase {

    @Test
    public void shareListShowsTheFourTargetsAndCancelClosesIt() throws Exception {
        Dialog list = openShareList(photoDetail(logIn("mario", "segreta", false)));
        ListView rows = list.findViewById(R.id.share_list);
        String[] names = {"facebook", "instagram", "twitter", "Altro"};
        // Expected row backgrounds as opaque ARGB values, in row order.
        int[] colours = {0xFF364C8D, 0xFFE8352C, 0xFF259EE8, 0xFF009900};
        int[] icons = {R.drawable.facebookimg, R.drawable.instagram_logo, R.drawable.twittericon, R.drawable.share_custom};
        for (int i = 0; i < 4; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.testo)).getText().toString());
            assertEquals(colours[i], ((ColorDrawable) row.getBackground()).getColor());
            // getCreatedFromResId identifies which drawable resource supplied each row's icon.
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        }
        // The dialog's btnOk button is the cancel button, labelled "Annulla".
        Button cancel = list.findViewById(R.id.btnOk);
        assertEquals("Annulla", cancel.getText().toString());
        cancel.performClick();
        assertFalse(list.isShowing());
    }

    @Test
    public void altroSendsAPostsLinkAndAPhotosImage() throws Exception {
        ActivityHome home = logIn("mario", "segreta", false);
        ActivityPostDetail post = postDetail(home, 0);
        pick(openShareList(post), 3);
        // Altro opens a chooser, and Intent.createChooser keeps the real ACTION_SEND intent in
        // EXTRA_INTENT.
        Intent link = shadowOf(post).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, link.getAction());
        // The post link carries the id and the title, and the title is form-encoded, so its space
        // becomes "+".
        assertEquals("https://www.mario-rossi.example/post?id_post=201&title=Mostra+fotografica",
                link.getStringExtra(Intent.EXTRA_TEXT));

        ActivityPhotogalleryDetail photo = photoDetail(home);
        // ThreadPolicy does not override equals, so policies are compared through toString.
        StrictMode.ThreadPolicy strict = strictMainThread();
        pick(openShareList(photo), 3);
        // The photo share starts its intent only after background work, so the test polls for it.
        waitUntil(() -> shadowOf(photo).peekNextStartedActivity() != null);
        assertEquals(strict.toString(), StrictMode.getThreadPolicy().toString());
        // LAX is restored so the rest of the test does not run under the strict policy.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        Intent image = shadowOf(photo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        // The photo is shared through a content Uri, not a file Uri.
        assertEquals("content", stream.getScheme());
    }

    @Test
    public void instagramAndFacebookNeedTheirAppsAndThenGetTheShare() throws Exception {
        ActivityPhotogalleryDetail photo = photoDetail(logIn("mario", "segreta", false));
        pick(openShareList(photo), 1);
        assertEquals("Instagram non è installato su questo smartphone.", ShadowToast.getTextOfLatestToast());
        pick(openShareList(photo), 0);
        assertEquals("Facebook non è installato su questo smartphone.", ShadowToast.getTextOfLatestToast());
        // Neither missing app gets an intent; the toasts are the only outcome.
        assertNull(shadowOf(photo).getNextStartedActivity());

        // Registering the packages lets the app's installed-app checks succeed.
        install("com.instagram.android");
        install("com.facebook.katana");
        StrictMode.ThreadPolicy strict = strictMainThread();
        pick(openShareList(photo), 1);
        // Like the Altro photo share, the Instagram share starts its intent only after background
        // work, so the test polls for it.
        waitUntil(() -> "com.instagram.android".equals(shadowOf(photo).peekNextStartedActivityForResult().intent.getPackage()));
        assertEquals(strict.toString(), StrictMode.getThreadPolicy().toString());
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        ShadowActivity.IntentForResult instagram = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals("com.instagram.android", instagram.intent.getPackage());
        assertEquals(Intent.ACTION_SEND, instagram.intent.getAction());
        assertNotNull(instagram.intent.getParcelableExtra(Intent.EXTRA_STREAM));

        pick(openShareList(photo), 0);
        ShadowActivity.IntentForResult facebook = shadowOf(photo).getNextStartedActivityForResult();
        // Facebook's share is started for a result, aimed at the FacebookActivity component.
        assertEquals("com.facebook.FacebookActivity", facebook.intent.getComponent().getClassName());
    }

    @Test
    public void twitterGetsTheImageAndTheLinkOrTheLinkAlone() throws Exception {
        ActivityHome home = logIn("mario", "segreta", false);
        Intent tweet = tweet(postDetail(home, 0));
        assertEquals("https://www.mario-rossi.example/post?id_post=201&title=Mostra+fotografica",
                tweet.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = tweet.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image Uri names a real file of over 1000 bytes.
        assertTrue(new java.io.File(image.getPath()).length() > 1000);

        // The post of category row 1 has no photo, so the tweet carries only the link, typed
        // text/plain.
        Intent linkOnly = tweet(postDetail(home, 1));
        assertNull(linkOnly.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("text/plain", linkOnly.getType());
    }

    @Test
    public void tweetResultShowsItsDialogWhichClosesItself() throws Exception {
        ActivityHome home = logIn("mario", "segreta", false);
        ActivityPostDetail post = postDetail(home, 0);
        Intent tweet = tweet(post);
        // A successful result shows a message dialog, which the test then waits to see close on
        // its own.
        shadowOf(post).receiveResult(tweet, Activity.RESULT_OK, null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("Post inviato con successo", ((TextView) done.findViewById(R.id.txt_messaggio)).getText().toString());
        waitUntil(() -> !done.isShowing());

        ActivityPhotogalleryDetail photo = photoDetail(home);
        // A cancelled result shows the "Invio annullato" message instead.
        shadowOf(photo).receiveResult(tweet(photo), Activity.RESULT_CANCELED, null);
        Dialog cancelled = ShadowDialog.getLatestDialog();
        assertEquals("Invio annullato", ((TextView) cancelled.findViewById(R.id.txt_messaggio)).getText().toString());
        waitUntil(() -> !cancelled.isShowing());
    }

    static ActivityPhotogalleryDetail photoDetail(ActivityHome home) throws Exception {
        // The first photo of the gallery at row 0.
        return openPhoto(openGallery(home, 0), 0);
    }

    /** The detail of the only post of the category at this row. */
    static ActivityPostDetail postDetail(ActivityHome home, int category) throws Exception {
        // The category must hold exactly one post, or the wait in openStoryboard cannot succeed.
        return openPost(openStoryboard(home, category, 1), 0);
    }

    static Dialog openShareList(Activity detail) {
        click(detail, R.id.txtViewShare);
        // The share list is the latest dialog, so it must be read before any other dialog opens.
        return ShadowDialog.getLatestDialog();
    }

    static void pick(Dialog list, int row) throws InterruptedException {
        ((ListView) list.findViewById(R.id.share_list)).performItemClick(null, row, 0);
        // A pick is done once the dialog has closed.
        waitUntil(() -> !list.isShowing());
    }

    /** Shares to twitter and returns the composer's intent, once it is started for a result. */
    static Intent tweet(Activity detail) throws InterruptedException {
        pick(openShareList(detail), 2);
        // The request code must be 0 or more, so a launch recorded with a negative code does not
        // count.
        waitUntil(() -> shadowOf(detail).peekNextStartedActivityForResult().requestCode >= 0);
        Intent tweet = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        return tweet;
    }

    /** Makes the main thread report network use, as a device's developer options would; returns that policy. */
    static StrictMode.ThreadPolicy strictMainThread() {
        // penaltyLog only logs a violation, so network use on the main thread does not throw here.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().build());
        return StrictMode.getThreadPolicy();
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package is registered with the application's shadow package manager, where the app
        // looks it up.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
