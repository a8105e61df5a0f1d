/*
 * Loads the photos of one gallery from a web service on a background thread and hands them to a
 * listener. The constructor stores the gallery id and, unless silent mode is on, creates a
 * progress dialog; onPreExecute shows it, doInBackground sends an authenticated GET and turns the
 * JSON envelope into Photo objects, and onPostExecute dismisses the dialog and calls the listener.
 * The listener receives a list (possibly empty) or null when the request fails with an
 * IOException.
 */
package net.alvedex.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.alvedex.model.JSONTpAppResponse;
import net.alvedex.structures.Photo;
import net.alvedex.tpapp.Global;

public class PhotoAsyncTask extends AsyncTask<String, Void, ArrayList<Photo>> {
	public static final String TAG = "PhotoAsyncTask";

	/**
	 * Static, so every instance of the task shares one transport and one JSON factory.
	 */
	static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	static final AndroidJsonFactory JSON_FACTORY = new AndroidJsonFactory();

	private ProgressDialog dialog = null;
	/**
	 * Called from onPostExecute on the UI thread; it may be null, in which case the result is
	 * dropped.
	 */
	OnAsynkTaskEndListener end_loading_listener;
	private int idGallery;
	private String idUser;
	private Context context;
	private boolean silentMode = false; // se false, visualizza progdialog
										// all'avvio

	public interface OnAsynkTaskEndListener {
		public void genericResult(ArrayList<Photo> result);
	}

	public PhotoAsyncTask(String _idUser, int _idGallery,
			OnAsynkTaskEndListener listener, Context context,
			boolean silentMode) {
		end_loading_listener = listener;
		this.idUser = _idUser;
		this.idGallery = _idGallery;
		this.context = context;
		this.silentMode = silentMode;
		// In silent mode dialog stays null, and the show and dismiss steps check silentMode before
		// touching it.
		if (!silentMode)
			dialog = new ProgressDialog(context);
	}

	@Override
	protected void onPreExecute() {
		if (!silentMode) {
			dialog.setMessage("Caricamento...");
			dialog.show();
		}
	}

	/**
	 * Runs on a worker thread and expects urls[0] to be the endpoint. The result is an empty list
	 * for an "E" response or any header type other than "D", and null only on IOException.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected ArrayList<Photo> doInBackground(String... urls) {

		ArrayList<Photo> photos;
		try {
			photos = new ArrayList<>();
			HttpRequestFactory requestFactory = HTTP_TRANSPORT
					.createRequestFactory(new HttpRequestInitializer() {
						@Override
						public void initialize(HttpRequest request) {
							request.setParser(new JsonObjectParser(JSON_FACTORY));
							HttpHeaders headers = request.getHeaders();
							headers.setAuthorization("Bearer "
									+ Global.localData.utente.unique_token);
							headers.setContentType("application/x-www-form-urlencoded");
						}
					});

			// GenericUrl turns the @Key fields into query parameters. Page 1 with 10000 results
			// per page asks for the whole gallery in one response.
			GalleryUrl url = new GalleryUrl(urls[0]);
			url.id_utente = Global.localData.utente.id_utente;
			// The key is a String, so the int is concatenated to its text, e.g. 7 becomes "7".
			url.id_gallery = ""+idGallery;
			url.pagina = 1;
			url.risultati_per_pagina = 10000;

			HttpRequest request = requestFactory.buildGetRequest(url);

			JSONTpAppResponse response = request.execute().parseAs(
					JSONTpAppResponse.class);
			// For a "D" response, the photo maps are read from dati under the key "foto".
			if (response.header.tipo.equals("D")) {
				
				List<Map<String, Object>> gallery = (List<Map<String, Object>>) response.dati.get("foto");
				
				for (Map<String, Object> foto : gallery) {
					Photo f = new Photo();
					// Numeric ids arrive as JSON strings and are parsed here. A non-numeric value
					// throws NumberFormatException, which the IOException catch below does not
					// handle.
					f.id_foto = Integer.parseInt((String) foto.get("id_foto"));
					f.fk_id_utente = (String) foto.get("fk_id_utente");
					f.data_inserimento = (String) foto.get("data_inserimento");
					f.path_foto = (String) foto.get("path_foto");
					f.path_thumbnail = (String) foto.get("path_thumbnail");
					f.titolo_foto = (String) foto.get("titolo_foto");
					f.descrizione_foto = (String) foto.get("descrizione_foto");
					f.id_gallery = Integer.parseInt((String) foto.get("id_gallery"));
					f.nome_gallery = (String) foto.get("nome_gallery");
					f.syncToServer = true;	//settato come sync, perhè
					f.syncPhotoToServer = true;
					//se arriva dalla risposta del webservice, è chiaramente presente nel server
					photos.add(f);
				}
			} else if (response.header.tipo.equals("E")) {
				// The server message is shown only when output is 1; photos stays an empty list in
				// either case.
				if (response.header.output == 1) {
					Global.showToastOnMainThread(context, response.header.messaggio);
				}
			}

		} catch (IOException e) {
			// Null, unlike an empty list, tells the listener that the request itself failed.
			photos = null;
			e.printStackTrace();
		}

		return photos;
	}

	@Override
	protected void onPostExecute(ArrayList<Photo> result) {

		if (!silentMode) {
			if (dialog != null)
				dialog.dismiss();
		}

		// Runs on the UI thread after doInBackground, so the listener can update views directly.
		if (end_loading_listener != null)
			end_loading_listener.genericResult(result);

	}

	/**
	 * Endpoint URL whose annotated fields are serialized into the query string when the request is
	 * built.
	 */
	public static class GalleryUrl extends GenericUrl {

		@Key
		public String id_gallery;

		@Key
		public String id_utente;

		@Key
		public int pagina;

		@Key
		public int risultati_per_pagina;

		public GalleryUrl(String encodedUrl) {
			super(encodedUrl);
		}

	}

}
