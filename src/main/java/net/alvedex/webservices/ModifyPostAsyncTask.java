/*
 * Updates an existing post with an authorized PUT to the URL given to execute. The post's id,
 * title, description, event date and external link, plus the user id, go both into the query
 * string through PostUrl and into a url-encoded body. Every field is also logged, because
 * DEBUG_MODE is always true. A progress dialog spans the request. onPostExecute closes it, shows a
 * server error message and always calls the listener with the parsed response, or with null after
 * an IOException.
 */
package net.alvedex.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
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
import java.util.Map;

import net.alvedex.model.JSONTpAppResponse;
import net.alvedex.structures.Post;
import net.alvedex.tpapp.Global;

public class ModifyPostAsyncTask extends
		AsyncTask<String, Void, JSONTpAppResponse> {
	public static final String TAG = ModifyPostAsyncTask.class.getSimpleName();

	static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	static final AndroidJsonFactory JSON_FACTORY = new AndroidJsonFactory();

	private Post post;
	private ProgressDialog dialog = null;
	private String response = "NULL";
	/**
	 * Always true, so every run logs the post fields below.
	 */
	private Boolean DEBUG_MODE = true;

	OnAsynkTaskEndListener end_loading_listener;
	private Context context;

	public static class PostUrl extends GenericUrl {

		@Key
		public String id_utente;

		@Key
		public String id_post;

		@Key
		public String titolo_post;

		@Key
		public String descrizione_post;

		@Key
		public String data_evento;

		@Key
		public String link_esterno;

		public PostUrl(String encodedUrl) {
			super(encodedUrl);
		}
	}

	public interface OnAsynkTaskEndListener {
		public void asyncTaskResultModifyPost(JSONTpAppResponse result);
	}

	public ModifyPostAsyncTask(Post _post, OnAsynkTaskEndListener _listener,
			Context _context) {
		end_loading_listener = _listener;
		post = _post;
		context = _context;
		dialog = new ProgressDialog(_context);
	}

	@Override
	protected void onPreExecute() {
		dialog.setMessage("Caricamento...");
		dialog.show();
	}

	@Override
	protected JSONTpAppResponse doInBackground(String... arg0) {
		JSONTpAppResponse response = null;

		try {

			// The token and user id come from Global.localData while the request is built, so a
			// user must be logged in first.
			HttpRequestFactory requestFactory = HTTP_TRANSPORT
					.createRequestFactory(new HttpRequestInitializer() {

						

						@Override
						public void initialize(HttpRequest request) {
							request.setParser(new JsonObjectParser(JSON_FACTORY));
							HttpHeaders headers = request.getHeaders();
							headers.setAuthorization("Bearer "
									+ Global.localData.utente.unique_token);
							headers.setAcceptEncoding("");
						}
					});

			PostUrl url = new PostUrl(arg0[0]);
			url.id_utente = Global.localData.utente.id_utente;

			// Concatenating with "" turns the id into text, e.g. 42 becomes "42".
			url.id_post = post.id_post + "";
			url.titolo_post = post.titolo_post;
			url.descrizione_post = post.descrizione_post;
			url.data_evento = post.data_evento;
			// The URL gets the link unchanged, so an empty link stays empty in the query while the
			// body gets a single space.
			url.link_esterno = post.link_esterno;

			// Each value is logged under a tag equal to its field name.
			if (DEBUG_MODE) {
				Log.d("id_utente", Global.localData.utente.id_utente);
				Log.d("id_post", post.id_post + "");
				Log.d("titolo_post", post.titolo_post);
				Log.d("descrizione_post", post.descrizione_post);
				Log.d("data_evento", post.data_evento);
				Log.d("link_esterno", post.link_esterno);
			}

			Map<String, String> map = new HashMap<String, String>();
			map.put("id_utente", Global.localData.utente.id_utente);
			map.put("id_post", post.id_post+"");
			map.put("titolo_post", post.titolo_post);
			map.put("descrizione_post", post.descrizione_post);
			// An empty link is sent as a single space
			if (post.link_esterno.isEmpty())
			{
				// This check assumes link_esterno is not null, since isEmpty on null throws
				// NullPointerException, which the IOException catch does not handle.
				map.put("link_esterno", " ");
			}
			else
			{
				map.put("link_esterno", post.link_esterno);	
			}
			map.put("data_evento", post.data_evento);

			UrlEncodedContent requestString = new UrlEncodedContent(map);

			HttpRequest request = requestFactory.buildPutRequest(url,
					requestString);
			// A non-success status makes execute() throw an IOException, leaving the result null.
			response = request.execute().parseAs(JSONTpAppResponse.class);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return response;

	}

	@Override
	protected void onPostExecute(JSONTpAppResponse result) {
		if (dialog != null) {
			dialog.dismiss();
		}
		// Error messages are shown here, on the UI thread
		if (result != null && !result.header.tipo.equals("D")
				&& result.header.tipo.equals("E") && (result.header.output ==1) )  {
			// Shown only when the header type is "E" and output is 1.
			Toast.makeText(context, result.header.messaggio, Toast.LENGTH_SHORT).show();
		}
		// Called without a null check, so the constructor must receive a non-null listener, or
		// this throws NullPointerException on the UI thread.
		end_loading_listener.asyncTaskResultModifyPost(result);
	}
}
