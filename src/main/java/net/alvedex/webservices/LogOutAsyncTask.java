/*
 * Tells the server the current user is logging out by sending an empty POST to the URL passed to
 * execute, with the user id as a query parameter and the user's token as bearer authorization. The
 * user is captured in a field when the task is built, and the background step reads only that
 * copy. Nothing is handed back to a caller: onPostExecute only shows a toast for a server error,
 * and failures are printed and dropped.
 */
package net.alvedex.webservices;

import android.app.Activity;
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
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.util.Key;

import net.alvedex.model.JSONTpAppResponse;
import net.alvedex.structures.Utente;
import net.alvedex.tpapp.Global;

public class LogOutAsyncTask extends AsyncTask<String, Void, JSONTpAppResponse> {
	public static final String TAG = LogOutAsyncTask.class.getSimpleName();
	
	static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	static final AndroidJsonFactory JSON_FACTORY = new AndroidJsonFactory(); 	
	private Activity activity;
	// Read when the task is made: BaseActivity clears Global.localData right after execute().
	private final Utente utente = Global.localData.utente;

	  public LogOutAsyncTask(Activity _a) {
		  activity = _a;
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
							// Both the header and the query parameter use the captured field, so
							// the background thread never reads Global.localData.
							headers.setAuthorization("Bearer " + utente.unique_token);
							headers.setAcceptEncoding("");
						}
					});

			PostsUrl url = new PostsUrl(arg0[0]);
			// Because id_utente is a @Key field of PostsUrl, GenericUrl appends it to the URL as a
			// query parameter.
			url.id_utente = utente.id_utente;
			// Null content sends the POST with an empty body.
			HttpRequest request = requestFactory.buildPostRequest(url, null);

			response = request.execute().parseAs(JSONTpAppResponse.class);
			// Logging runs inside the try, so a response without a header throws here and the
			// result becomes null.
			Log.d(TAG, response.header.tipo);
		
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}
		
		return response;

	}

	

	protected void onPostExecute(JSONTpAppResponse sResponse) {
		// Error messages are shown here, on the UI thread
		if (sResponse != null && !sResponse.header.tipo.equals("D")
				&& sResponse.header.tipo.equals("E") && (sResponse.header.output ==1) )  {
			// Shown only when the header type is "E" and output is 1; success and failures stay
			// silent.
			Toast.makeText(activity, sResponse.header.messaggio, Toast.LENGTH_SHORT).show();
		}
	}
	
	public static class PostsUrl extends GenericUrl {

	    public PostsUrl(String encodedUrl) {
	      super(encodedUrl);
	    }
	    
	    @Key public String id_utente;
	 
	 
	  }
	}
