/*
 * Loads the posts of one category from a web service and delivers them to a listener, following
 * the same steps as the photo task. A progress dialog is always created in the constructor, shown
 * in onPreExecute and dismissed in onPostExecute. doInBackground sends an authenticated GET that
 * carries the category id. It converts each map under "post" in a "D" response into a Post object.
 * The listener is called with the list, with an empty list for an "E" or unrecognized response, or
 * with null on IOException.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.alvedex.model.JSONTpAppResponse;
import net.alvedex.structures.Post;
import net.alvedex.tpapp.Global;

public class PostsAsyncTask extends AsyncTask<String, Void, ArrayList<Post>> {
	public static final String TAG = "PostsAsyncTask";

	/**
	 * Shared by all instances of the task; it is created once when the class loads.
	 */
	static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

	static final AndroidJsonFactory JSON_FACTORY = new AndroidJsonFactory();

	private ProgressDialog dialog = null;

	/**
	 * Called without a null check in onPostExecute, so a listener must be supplied.
	 */
	OnAsynkTaskEndListener end_loading_listener;

	public interface OnAsynkTaskEndListener {
		public void asyncTaskResultPosts(ArrayList<Post> result);
	}

	private String response = "NULL";
	/**
	 * Sent as the id_category query parameter to filter posts by category.
	 */
	private int id_category;
	private Context context;

	public PostsAsyncTask(OnAsynkTaskEndListener listener, Context context,
			int _id_category) {
		end_loading_listener = listener;
		this.context = context;
		id_category = _id_category;
		// Created unconditionally here, so onPreExecute can show it without checking.
		dialog = new ProgressDialog(context);
	}

	@Override
	protected void onPreExecute() {
		dialog.setMessage("Caricamento...");
		dialog.show();
	}

	/**
	 * Runs on a worker thread and expects the endpoint in urls[0]. posts starts as an empty list,
	 * so a response that is not "D" still returns a non-null list.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected ArrayList<Post> doInBackground(String... urls) {

		ArrayList<Post> posts;
		try {
			posts = new ArrayList<Post>();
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

			// The @Key fields become query parameters. The int id_category is written as its
			// decimal text, e.g. 12 becomes id_category=12. One page of 10000 results asks for
			// every post at once.
			PostsUrl url = new PostsUrl(urls[0]);
			url.id_utente = Global.localData.utente.id_utente;
			url.pagina = 1;
			url.risultati_per_pagina = 10000;
			url.id_category = id_category;

			HttpRequest request = requestFactory.buildGetRequest(url);

			JSONTpAppResponse response = request.execute().parseAs(
					JSONTpAppResponse.class);

			// Only a "D" header carries data; the posts are the list of maps stored in dati under
			// "post".
			if (response.header.tipo.equals("D")) {

				List<Map<String, Object>> listapost = (List<Map<String, Object>>) response.dati
						.get("post");
				for (Map<String, Object> post : listapost) {
					Post f = new Post();
					// Numeric fields arrive as strings. A non-numeric id_post, ordinale_post or
					// id_category throws NumberFormatException, which the IOException catch does
					// not handle.
					f.id_post = Integer.parseInt((String) post.get("id_post"));
					f.fk_id_utente = (String) post.get("fk_id_utente");
					f.data_inserimento = (String) post.get("data_inserimento");
					f.data_evento = (String) post.get("data_evento");
					f.path_foto = (String) post.get("path_foto");
					f.path_thumbnail = (String) post.get("path_thumbnail");
					f.titolo_post = (String) post.get("titolo_post");
					f.descrizione_post = (String) post.get("descrizione_post");
					f.ordinale_post = Integer.parseInt((String) post
							.get("ordinale_post"));

					f.link_esterno = (String) post.get("link_esterno");
					f.id_category = Integer.parseInt((String) post
							.get("id_category"));
					f.nome_category = (String) post.get("nome_category");
					f.syncToServer = true;	//settato come sync, perhè
					f.syncPhotoToServer = true;
					//se arriva dalla risposta del webservice, è chiaramente presente nel server
					posts.add(f);
				}
			} else if (response.header.tipo.equals("E")) {
				// The message is surfaced only when output is 1, and the empty list is still
				// returned.
				if (response.header.output == 1) {
					Global.showToastOnMainThread(context, response.header.messaggio);
				}
			}

		} catch (IOException e) {
			// Null marks a transport or parse failure, as distinct from an empty result.
			posts = null;
			e.printStackTrace();
		}

		return posts;
	}

	@Override
	protected void onPostExecute(ArrayList<Post> result) {

		// The dialog is dismissed before the callback, so the listener runs with the dialog
		// already closed.
		if (dialog != null)
			dialog.dismiss();

		end_loading_listener.asyncTaskResultPosts(result);

	}

	/**
	 * Endpoint URL whose annotated fields GenericUrl appends to the query string.
	 */
	public static class PostsUrl extends GenericUrl {

		@Key
		public int id_category;

		@Key
		public String id_utente;

		@Key
		public int pagina;

		@Key
		public int risultati_per_pagina;

		public PostsUrl(String encodedUrl) {
			super(encodedUrl);
		}

	}

	@SuppressWarnings("unused")
	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;

	}

}
