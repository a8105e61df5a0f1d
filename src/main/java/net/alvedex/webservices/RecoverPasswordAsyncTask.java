/*
 * Sends a username to an endpoint as the id_utente query parameter and gives the whole parsed JSON
 * envelope back to the activity that started the task. A progress dialog is shown around the
 * request, and an "E" response whose output is 1 is shown as a toast. The listener receives the
 * response unchanged, including error responses, or null on IOException.
 */
package net.alvedex.webservices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.util.Key;

import java.io.IOException;

import net.alvedex.model.JSONTpAppResponse;

public class RecoverPasswordAsyncTask extends AsyncTask<String, Void, JSONTpAppResponse> {
	public static final String TAG = "RecoverPasswordAsyncTask";

	static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

	static final AndroidJsonFactory JSON_FACTORY = new AndroidJsonFactory();

	private ProgressDialog dialog = null;

	OnAsynkTaskEndListener end_loading_listener;
	
	/**
	 * Kept so a toast can be posted to its UI thread from doInBackground.
	 */
	private Activity activity;

	public interface OnAsynkTaskEndListener {
		public void genericResult(JSONTpAppResponse result);
	}

	private String username;

	/**
	 * The activity must implement OnAsynkTaskEndListener; otherwise this cast throws
	 * ClassCastException while the task is being constructed.
	 */
	public RecoverPasswordAsyncTask(String _username, Activity _activity) {
		end_loading_listener = (OnAsynkTaskEndListener) _activity;
		this.username = _username;
		activity = _activity;
		dialog = new ProgressDialog(_activity);
	}

	public String SEND(String url) {

		return null;
	}

	@Override
	protected void onPreExecute() {
		dialog.setMessage("Caricamento...");
		dialog.show();
	}

	/**
	 * Returns the parsed response itself rather than extracted data, so the caller checks
	 * header.tipo on its own.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected JSONTpAppResponse doInBackground(String... urls) {

		JSONTpAppResponse response;
		try {
			HttpRequestFactory requestFactory = HTTP_TRANSPORT
					.createRequestFactory(new HttpRequestInitializer() {
						// Only the JSON parser is set here; unlike the post and photo tasks, no
						// authorization or content-type header is added.
						@Override
						public void initialize(HttpRequest request) {
							request.setParser(new JsonObjectParser(JSON_FACTORY));
						}
					});

			// The username travels in the id_utente key, appended as a query parameter to urls[0].
			LoginUrl url = new LoginUrl(urls[0]);
			url.id_utente = username;

			HttpRequest request = requestFactory.buildGetRequest(url);

			response = request.execute().parseAs(
					JSONTpAppResponse.class);

			if (response.header.tipo.equals("D")) {
				
			} else if (response.header.tipo.equals("E")) {
				if (response.header.output == 1) {
					// il Toast va mostrato sul thread UI
					final String messaggio = response.header.messaggio;
					// doInBackground is not on the UI thread, so the toast is posted through the
					// activity.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, messaggio,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

		} catch (IOException e) {
			// Null lets the listener tell a failed request apart from an "E" response.
			response=null;
			e.printStackTrace();
		}

		return response;
	}

	@Override
	protected void onPostExecute(JSONTpAppResponse result) {

		if (dialog!=null)
			dialog.dismiss();

		// Called without a null check; the constructor cast guarantees the listener is the
		// activity.
		end_loading_listener.genericResult(result);

	}

	/**
	 * Endpoint URL with a single query key, id_utente.
	 */
	public static class LoginUrl extends GenericUrl {

		@Key
		public String id_utente;

		public LoginUrl(String encodedUrl) {
			super(encodedUrl);
		}

	}

}
