/*
 * Updates a photo's title and description with an authorized PUT to the URL given to execute. The
 * same four values (user id, photo id, title and description) go both into the query string
 * through PhotoUrl and into a url-encoded body. A progress dialog spans the request. onPostExecute
 * closes it, shows a server error message and passes the parsed response, or null after an
 * IOException, to the listener.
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
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.alvedex.model.JSONTpAppResponse;
import net.alvedex.structures.Photo;

public class ModifyPhotoAsyncTask extends
		AsyncTask<String, Void, JSONTpAppResponse> {
	public static final String TAG = ModifyPhotoAsyncTask.class.getSimpleName();

	static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	static final AndroidJsonFactory JSON_FACTORY = new AndroidJsonFactory();

	private Photo foto;
	private ProgressDialog dialog = null;
	private String response = "NULL";
	OnAsynkTaskEndListener end_loading_listener;
	private Context context;

	public static class PhotoUrl extends GenericUrl {

		@Key
		public String id_utente;

		@Key
		public String id_foto;

		@Key
		public String titolo_foto;

		@Key
		public String descrizione_foto;

		public PhotoUrl(String encodedUrl) {
			super(encodedUrl);
		}
	}

	

	public interface OnAsynkTaskEndListener {
		public void asyncTaskResultModifyPhoto(JSONTpAppResponse result);
	}

	public ModifyPhotoAsyncTask(Photo _foto, OnAsynkTaskEndListener _listener,
			Context _context) {
		end_loading_listener = _listener;
		foto = _foto;
		context = _context;
		// The dialog is created once here; onPreExecute only sets its message and shows it.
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

			HttpRequestFactory requestFactory = HTTP_TRANSPORT
					.createRequestFactory(new HttpRequestInitializer() {


						@Override
						public void initialize(HttpRequest request) {
							request.setParser(new JsonObjectParser(JSON_FACTORY));
							HttpHeaders headers = request.getHeaders();
							headers.setAuthorization("Bearer "
									+ net.alvedex.tpapp.Global.localData.utente.unique_token);
							headers.setAcceptEncoding("");
						}

					});

			PhotoUrl url = new PhotoUrl(arg0[0]);
			url.id_utente = net.alvedex.tpapp.Global.localData.utente.id_utente;

			// Concatenating with "" turns the id into text, e.g. 42 becomes "42".
			url.id_foto = foto.id_foto + "";
			url.titolo_foto = foto.titolo_foto;
			url.descrizione_foto = foto.descrizione_foto;

			// The body repeats exactly the values already put on the URL.
			Map<String, String> map = new HashMap<String, String>();
			map.put("id_utente", net.alvedex.tpapp.Global.localData.utente.id_utente);
			map.put("id_foto", foto.id_foto + "");
			map.put("titolo_foto", foto.titolo_foto);
			map.put("descrizione_foto", foto.descrizione_foto);

			UrlEncodedContent requestString = new UrlEncodedContent(map);

			// A non-success status makes execute() throw an IOException, which leaves the result
			// null.
			HttpRequest request = requestFactory.buildPutRequest(url,
					requestString);

			HttpResponse responseH = request.execute();
			response = responseH.parseAs(JSONTpAppResponse.class);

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
		// With no listener the result is simply dropped after the toast.
		if (end_loading_listener != null) {

			end_loading_listener.asyncTaskResultModifyPhoto(result);

		}
	}
}
