/*
 * Gives every test a fresh start and the shared steps that drive the app. startFresh starts the
 * backend once per JVM and publishes its address through the tpapp.server property, where
 * Constants.SERVER must pick it up. It then resets the server's data and clears the static Global
 * state that the app keeps between screens. The helpers chain together: launch brings up a screen,
 * type and click act on it, follow waits for the intent it started and launches that, and logIn
 * strings these into a whole login. waitUntil is how every asynchronous result is awaited.
 */
package net.alvedex.tpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import tpbackend.BackendServer;

/**
 * Runs the app under Robolectric against the stand-in backend, started once on this machine.
 * Every test begins with the backend's seed data and no saved state; images are decoded and
 * encoded for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /**
     * The text the app shows when the server refuses a session token; tests compare toasts against
     * it.
     */
    static final String REFUSED = "Sessione non valida, effettuare di nuovo il login";
    /**
     * Static, so one server serves every test class in the run; startFresh creates it on first
     * use.
     */
    static BackendServer server;

    @Before
    public void startFresh() throws Exception {
        if (server == null) {
            server = BackendServer.start(0, Paths.get("stubs/server/data"));
            // Set before any test reads Constants.SERVER. The assertion below fails if that value
            // came from somewhere else.
            System.setProperty("tpapp.server", server.baseUrl());
        }
        assertEquals("Constants read the test server", server.baseUrl(), Constants.SERVER);
        // Reset before every test, so photos, titles and sessions changed by one test do not reach
        // the next.
        server.reset();
        // Global's fields are static and would otherwise carry one test's login, path and avatar
        // into the next test.
        Global.localData = null;
        Global.appPath = null;
        Global.UserIcon = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The Facebook SDK's own background calls would go to Facebook: drop them.
        FacebookSdk.setExecutor(command -> { });
    }

    /** Idles the main looper until the condition holds; requests run on real background threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits twenty seconds in all. Each round idles 20 ms of looper time, checks the
        // condition, and then sleeps 20 ms of real time so background threads can progress. The
        // condition is checked once more before the timeout is thrown.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out");
            Thread.sleep(20);
        }
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection; online is a connected Wi-Fi
        // network.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup runs the activity through create, start and resume and makes it visible before
        // returning it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until the newest started activity is of this class, and brings it up. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) throws InterruptedException {
        waitUntil(() -> {
            // peek leaves the intent in place, so the condition can be checked again on the next
            // round. Only once it matches is the intent consumed and used, extras included, to
            // launch the new screen.
            Intent started = shadowOf(from).peekNextStartedActivity();
            return started != null && started.getComponent() != null
                    && cls.getName().equals(started.getComponent().getClassName());
        });
        return launch(cls, shadowOf(from).getNextStartedActivity());
    }

    /** Taps this row of the screen's list and brings up the screen that the tap opens. */
    static <T extends Activity> T tapRow(Activity screen, int list, int row, Class<T> cls) throws InterruptedException {
        ((AdapterView<?>) screen.findViewById(list)).performItemClick(null, row, 0);
        return follow(screen, cls);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails here, with a clear cause, when the id is missing from the layout, instead of with
        // a NullPointerException.
        assertNotNull(view);
        view.performClick();
    }

    /** Asks the server directly with this token, as the app would; form is the body of a PUT. */
    static byte[] request(String method, String url, String token, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Sends the same bearer header the app uses.
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (form != null) {
            // Output must be enabled before the body is written, and writing the body is what
            // sends the request with it.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for an error status, so a refused request fails the
        // caller instead of returning a body.
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static byte[] fetch(String url) throws IOException {
        // Uses the token of the user held in Global, so it needs a completed login.
        return request("GET", url, Global.localData.utente.unique_token, null);
    }

    static void put(String url, String form) throws IOException {
        request("PUT", url, Global.localData.utente.unique_token, form);
    }

    /** The storyboard and new post tiles open the category picker, for viewing and for inserting. */
    static void storyboardTilesOpenTheCategoryPicker(ActivityHome home) throws InterruptedException {
        click(home, R.id.viewStoryBoard);
        // Each getBooleanExtra default is the opposite of the expected value, so a missing extra
        // fails the check.
        assertFalse(follow(home, ActivityCategoryPost.class).getIntent().getBooleanExtra("willUseForInsertPost", true));
        click(home, R.id.viewNewPost);
        assertTrue(follow(home, ActivityCategoryPost.class).getIntent().getBooleanExtra("willUseForInsertPost", false));
    }

        /** Ends the user's session on the server, as a logout elsewhere would: the server then refuses its token. */
    static void endSessionOnServer() throws IOException {
        // Needs a logged-in user in Global, whose id and token are sent.
        request("POST", Constants.URL_LOGIN, Global.localData.utente.unique_token, "id_utente=" + Global.localData.utente.id_utente);
    }

    /** Logs in from the launcher as a user with galleries and categories would, and returns the home screen. */
    static ActivityHome logIn(String user, String password, boolean remember) throws InterruptedException {
        ActivityLogin login = launch(ActivityLogin.class, new Intent());
        type(login, R.id.editTextUsername, user);
        type(login, R.id.editTextPassword, password);
        // Ticking the remember box before submitting is what makes later login screens log in by
        // themselves.
        if (remember)
            click(login, R.id.checkBoxRicorda);
        click(login, R.id.txtViewLogin);
        // Waits for the gallery and category lists as well, since they arrive after the login
        // itself. Only then does follow open home.
        waitUntil(() -> Global.localData != null && !Global.localData.galleries.isEmpty()
                && !Global.localData.categoriesPost.isEmpty());
        return follow(login, ActivityHome.class);
    }
}
