/*
 * Logs a user in by POSTing the username and password as a url-encoded form to the URL given to
 * execute, with lang as a query parameter. When the JSON header type is "D", it builds an Utente
 * from the "utente" and "configurazione" maps inside "dati". The progress dialog is created in the
 * constructor, shown in onPreExecute and dismissed in onPostExecute. onPostExecute also shows the
 * server message when flagged and hands the Utente, or null, to the listener. The fields
 * responseObject and showMessage carry state from the background step to the UI step.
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
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alvedex.model.JSONTpAppResponse;
import net.alvedex.structures.Utente;

public class LoginAsyncTask extends AsyncTask<String, Void, Utente> {
	public static final String TAG = LoginAsyncTask.class.getSimpleName();

	static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	static final AndroidJsonFactory JSON_FACTORY = new AndroidJsonFactory();

	/**
	 * Sent as the lang query parameter on every login.
	 */
	private String lang = "it";
	private String username;
	private String password;
	private String response = "";
	private ProgressDialog dialog = null;

	JSONTpAppResponse responseObject;

	public interface OnAsynkTaskEndListener {
		public void genericResult(Utente result);
	}

	OnAsynkTaskEndListener end_loading_listener;
	boolean showMessage;
	private Activity context;

	public LoginAsyncTask(String _username, String _password, OnAsynkTaskEndListener _listener, Activity _activity) {
		username = _username;
		password = _password;
		end_loading_listener = _listener;
		context = _activity;
		dialog = new ProgressDialog(_activity);
	}

	@Override
	protected void onPreExecute() {
		dialog.setMessage("Caricamento...");
		dialog.show();
	}

	@Override
	protected Utente doInBackground(String... url) {
		Utente utente = null;
		// Reset before the request so that a failed run leaves responseObject null and showMessage
		// false for onPostExecute.
		responseObject = null;
		showMessage = false;
		try {

			HttpRequestFactory requestFactory = HTTP_TRANSPORT
					.createRequestFactory(new HttpRequestInitializer() {
						// No authorization header here: the login request carries only the
						// credentials.
						public void initialize(HttpRequest request) {
							request.setParser(new JsonObjectParser(JSON_FACTORY));
						}
					});

			// The credentials travel in the form body of a POST, never in the query string.
			LoginUrl urlObject = new LoginUrl(url[0]);
			Map<String, String> credentials = new HashMap<String, String>();
			credentials.put("user", username);
			credentials.put("password", password);
			urlObject.lang = lang;

			// A non-success status makes execute() throw an IOException, caught below, so utente
			// stays null.
			responseObject = requestFactory.buildPostRequest(urlObject, new UrlEncodedContent(credentials))
					.execute().parseAs(JSONTpAppResponse.class);

			// Only type "D" produces a user; every other type returns null.
			if (responseObject.header.tipo.equals("D")) {
				Map<String, Object> m;

				m = (Map<String, Object>) responseObject.dati.get("utente");
				utente = new Utente();
				utente.id_utente = (String) m.get("id_utente");
				utente.nome_utente = (String) m.get("nome_utente");
				// Values arrive as strings and are parsed, e.g. "1" becomes 1.
				utente.is_utente_attivo = Integer.parseInt((String) m
						.get("is_utente_attivo"));
				utente.indirizzo_utente = (String) m.get("indirizzo_utente");

				utente.unique_token = (String) m.get("unique_token");

				Object avatar = m.get("path_avatar");
				// A missing or non-string avatar is stored as "", so path_avatar is never null
				// after a successful login.
				if (avatar != null && avatar instanceof String) {
					utente.path_avatar = (String) m.get("path_avatar");
				} else {
					utente.path_avatar = "";
				}
				utente.url_gallery_sito = (String) m.get("url_gallery_sito");
				utente.url_post_sito = (String) m.get("url_post_sito");
				utente.ruoli = (List) m.get("ruoli");
				// The password typed at login is kept in the Utente alongside the server data.
				utente.password = password;
				Map<String, Object> mCongfiguration = (Map<String, Object>) responseObject.dati.get("configurazione");
				
				// The maximum size comes from the separate "configurazione" map as a string, e.g.
				// "2048" becomes 2048.
				utente.dimensione_massima =Integer.parseInt((String) mCongfiguration.get("dimensione_massima")); 
	
			} else {
				// Only type "E" with output 1 raises a message; other refusals stay silent.
				if (responseObject.header.tipo.equals("E") && (responseObject.header.output ==1) ) {
					showMessage = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return utente;
	}

	@Override
	protected void onPostExecute(Utente result) {
		if (dialog != null) {
			dialog.dismiss();
		}
		// showMessage is set only after responseObject was parsed, so messaggio can be read here.
		if (showMessage) {
			Toast.makeText(context, responseObject.header.messaggio, Toast.LENGTH_SHORT)
					.show();
		}

		if (end_loading_listener != null) {

			// A null result means the login failed or was refused.
			end_loading_listener.genericResult(result);

		}
	}

	/**
	 * Only lang is assigned on this URL; user and password stay unset.
	 */
	public static class LoginUrl extends GenericUrl {

		public LoginUrl(String encodedUrl) {
			super(encodedUrl);
		}

		@Key
		public String user;

		@Key
		public String password;

		@Key
		public String lang;

	}
}
