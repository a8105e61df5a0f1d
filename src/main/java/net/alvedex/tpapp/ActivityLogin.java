/*
 * Drives the login screen. onCreate installs a crash logger that still hands crashes on to the
 * system's default handler, sets up the image loader once per process, and reads the saved
 * settings. If a remembered user is found, it logs in again without input, or goes straight to the
 * home screen when offline. Otherwise it waits for the login button. Both ways end in
 * genericResult, which stores the user, saves the settings and, for an active account, starts the
 * gallery and category downloads before opening the home screen.
 */
package net.alvedex.tpapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.alvedex.structures.Utente;
import net.alvedex.webservices.CategoryPostAsyncTask;
import net.alvedex.webservices.GalleryAsyncTask;
import net.alvedex.webservices.LoginAsyncTask;

public class ActivityLogin extends BaseActivity implements
		LoginAsyncTask.OnAsynkTaskEndListener {

	private TextView txtViewRicorda;
	private TextView txtViewLogin;
	private TextView txtViewPasswordDimenticata;
	private TextView txtPrivacy;
	private EditText editTextUsername;
	private EditText editTextPassword;
	private CheckBox checkBoxRicorda;
	
	/**
	 * Static, so it survives the activity being recreated: ImageLoader.init runs only on the first
	 * onCreate in a process.
	 */
	public static boolean fisrstImageLoadConfig = true;
	/**
	 * Read when the class loads, before onCreate replaces the default handler, so the custom
	 * handler always passes on to the earlier handler and never to itself, even after several
	 * onCreate calls.
	 */
	private static final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Thread
        .setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(
                            Thread thread,
                            Throwable e) {
                        e.printStackTrace();
                        Log.e("tpApp", e.toString());
                        // The system's handler then ends the process.
                        if (systemHandler != null)
                            systemHandler.uncaughtException(thread, e);
                    }
                });
	

		setContentView(R.layout.activity_login);

		checkBoxRicorda = (CheckBox) (findViewById(R.id.checkBoxRicorda));

		// Reset to false right after init, so a recreated login screen skips this block.
		if (fisrstImageLoadConfig) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getApplicationContext()).build();
			ImageLoader.getInstance().init(config);

			fisrstImageLoadConfig = false;
		}

		Global.getLocalSettingsFile(this);

		// Auto login needs both the loaded settings and a stored user whose isLogged flag was set
		// by a ticked checkbox in an earlier genericResult.
		if (Global.localData != null && Global.localData.utente != null)
			if (Global.localData.utente.isLogged) {
				// Ticked here so that genericResult keeps isLogged true after the automatic login.
				checkBoxRicorda.setChecked(true);

				// se è già loggato esegui la connessione al server in
				// verisione utente attivo
				if (isNetworkAvailable()) {
					new LoginAsyncTask(Global.localData.utente.id_utente,
							Global.localData.utente.password, this, this)
							.execute(Constants.URL_LOGIN);
				} else {
					// Offline with a remembered user, the home screen opens on the cached data
					// with no server check.
					Intent intent = new Intent(this, ActivityHome.class);
					startActivity(intent);
					finish();
				}

			}

		editTextUsername = ((EditText) (findViewById(R.id.editTextUsername)));
		editTextPassword = ((EditText) (findViewById(R.id.editTextPassword)));
		txtViewRicorda = ((TextView) (findViewById(R.id.txtViewRicorda)));
		txtViewLogin = ((TextView) (findViewById(R.id.txtViewLogin)));
		txtViewPasswordDimenticata = ((TextView) (findViewById(R.id.txtViewPasswordDimenticata)));
		txtPrivacy = ((TextView) (findViewById(R.id.txtPrivacy)));

		editTextUsername.setTypeface(Global.font);
		editTextPassword.setTypeface(Global.font);
		txtViewRicorda.setTypeface(Global.font);
		txtViewLogin.setTypeface(Global.font);
		txtViewPasswordDimenticata.setTypeface(Global.font);

		txtViewPasswordDimenticata
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ActivityLogin.this,
								ActivityResetPassword.class);
						startActivity(intent);
					}
				});

		txtPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.service.example/privacy.html"));
				startActivity(browserIntent);
			}
		});

		txtViewLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Both fields must be non-empty before the network is checked; otherwise the empty
				// username is reported before the empty password.
				if (editTextUsername.getText().toString().length() > 0
						&& editTextPassword.getText().toString().length() > 0) {
					if (isNetworkAvailable()) {
						new LoginAsyncTask(editTextUsername.getText()
								.toString(), editTextPassword.getText()
								.toString(), ActivityLogin.this,
								ActivityLogin.this)
								.execute(Constants.URL_LOGIN);
					} else
						Toast.makeText(getApplicationContext(),
								"Nessuna connessione !!", Toast.LENGTH_SHORT)
								.show();
				} else if (editTextUsername.getText().toString().length() == 0) {
					Toast.makeText(getApplicationContext(),
							"Campo username non può essere vuoto",
							Toast.LENGTH_SHORT).show();
				} else if (editTextPassword.getText().toString().length() == 0) {
					Toast.makeText(getApplicationContext(),
							"Campo password non può essere vuoto",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	/**
	 * Callback of LoginAsyncTask for both the automatic and the manual login; a null result
	 * changes nothing and leaves the login screen open.
	 */
	@Override
	public void genericResult(Utente result) {

		// Another user starts from empty data; the same user keeps what was saved, photos and posts
		// still waiting to be sent included. A failed login changes nothing.
		if (result != null && (Global.localData == null || Global.localData.utente == null
				|| !result.id_utente.equals(Global.localData.utente.id_utente)))
			Global.localData = new InternalData();

		if (result != null) {
			// localData is non-null here: the block above created it whenever it or its user was
			// missing.
			Global.localData.utente = result;

			// The checkbox decides whether the next onCreate logs in automatically.
			if (checkBoxRicorda.isChecked()) {
				Global.localData.utente.isLogged = true;
			} else
				Global.localData.utente.isLogged = false;

			Global.writeLocalSettingsFile(this);

			// Only an active account (value 1) triggers the gallery and category downloads and
			// moves to the home screen; any other value leaves the user on this screen with the
			// user saved.
			if (Global.localData.utente.is_utente_attivo == 1) {

				new GalleryAsyncTask(0, null, this)
						.execute(Constants.URL_GALLERY);

				new CategoryPostAsyncTask(null, this)
						.execute(Constants.URL_CATEGORY_POST);

				Intent intent = new Intent(this, ActivityHome.class);
				startActivity(intent);
				finish();
			}

		}
	}

}
