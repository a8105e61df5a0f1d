/*
 * Uploads a new post as a multipart form POST, optionally with a photo file, and shows a progress
 * dialog while the request runs. The constructor captures the post, the attachment Uri and the
 * activity. onPreExecute opens the dialog, and doInBackground builds and sends the request to the
 * URL given as the first execute argument. onPostExecute closes the dialog, shows any server error
 * message and hands the parsed response, or null on any failure, to the activity acting as
 * listener. The bearer token and user id are read from Global.localData while the request is being
 * built.
 */
package net.alvedex.webservices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.MultipartContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.alvedex.model.JSONTpAppResponse;
import net.alvedex.structures.Post;

public class InsertPostAsyncTask extends AsyncTask<String, Void, JSONTpAppResponse> {
	public static final String TAG = InsertPostAsyncTask.class.getSimpleName();
	
	/**
	 * Shared by every instance of the task, so all uploads reuse one transport and one JSON
	 * factory.
	 */
	static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	static final AndroidJsonFactory JSON_FACTORY = new AndroidJsonFactory(); 	
	private Post post;
	private Uri attachmentURI = null;
	private OnAsynkTaskEndListener listener = null;
	private long imageSize;
	private ProgressDialog progress;
	private Activity activity;
	private String imageDisplayName;

	/**
	 * The starting activity must implement this; it receives the parsed response, or null, on the
	 * UI thread.
	 */
	public interface OnAsynkTaskEndListener {
	    public void asyncTaskResultSendPost(JSONTpAppResponse result);
	}
	
	  public InsertPostAsyncTask(long _imageSize, Post _post, Uri _uri, Activity _activity) {
		  // The activity must implement OnAsynkTaskEndListener, otherwise this cast throws
		  // ClassCastException and the task is never created.
		  listener = (OnAsynkTaskEndListener) _activity;
		  imageSize = _imageSize;
		  post = _post;
		  attachmentURI = _uri;
		  activity = _activity;
	  }
	  
	    @Override
	    protected void onPreExecute() {
	        progress = new ProgressDialog(activity);
	        progress.setMessage("Invio richiesta in corso...");
	        progress.show();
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
							// The token is read each time a request is initialized, so
							// Global.localData.utente must already be set when execute() is
							// called.
							headers.setAuthorization("Bearer " + net.alvedex.tpapp.Global.localData.utente.unique_token);
							headers.setAcceptEncoding("");
							
						}
					});
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("id_utente", net.alvedex.tpapp.Global.localData.utente.id_utente);
			paramMap.put("data_evento", post.data_evento);
			paramMap.put("titolo_post", post.titolo_post);
			paramMap.put("descrizione_post", post.descrizione_post);
			// Concatenating with "" turns these two values into text, since every part body below
			// is built from a string's bytes.
			paramMap.put("link_esterno", post.link_esterno+"");
			paramMap.put("id_category", post.id_category+"");
 
		
			
			MultipartContent content =
					new MultipartContent().setMediaType(
							new HttpMediaType("multipart/form-data").setParameter(
									"boundary", "__END_OF_PART__"));
					
			
			 // Parts are added in HashMap iteration order, not in the order the fields were put; a
			 // null field value makes getBytes throw, and the catch turns that into a null result.
			 for (String name : paramMap.keySet()) {

				  MultipartContent.Part part =
				    new MultipartContent.Part(new ByteArrayContent(null,
				                                                         paramMap.get(name).getBytes()));
				  part.setHeaders(new HttpHeaders().set(
				                    "Content-Disposition", String.format(
				                "form-data; name=\"%s\"", name)));
				  content.addPart(part);
				
				}
			
			 // The attachment is read as a local file from the Uri's path, so the path must name a
			 // readable file; a Uri with an empty path takes the else branch.
			 if(attachmentURI != null && !attachmentURI.getPath().equals("")) {
					File file = new File(attachmentURI.getPath());
				
					FileContent fileContent = new FileContent(null, file);
				
					MultipartContent.Part part =
							new MultipartContent.Part(fileContent);
					part.setHeaders(new HttpHeaders().set(
							"Content-Disposition", 
							String.format("form-data; name=\"foto\"; filename=\"%s\"",
									file.getName())));
					content.addPart(part);
			 } else {
				 // Without an attachment an empty "foto" part is still sent
				 MultipartContent.Part part =
				    	new MultipartContent.Part(new ByteArrayContent(null,  "".getBytes()));
				  part.setHeaders(new HttpHeaders().set(
				                    "Content-Disposition", String.format(
				                "form-data; name=\"%s\"", "foto")));
				  content.addPart(part);
			}
			// arg0[0] must be the endpoint URL; calling execute() with no argument throws inside
			// the try and yields null.
			HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(arg0[0]), content);

			// A non-success status makes execute() throw, so network errors, error statuses and
			// parse failures all end in the catch with a null result.
			response = request.execute().parseAs(JSONTpAppResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}
		
		return response;

	}

	@Override
	protected void onProgressUpdate(Void... progress) {

	}
	protected void onPostExecute(JSONTpAppResponse sResponse) {
		// Dismissed before any toast; clearing the field drops this task's hold on the dialog.
		progress.dismiss();
		progress = null;
		// Error messages are shown here, on the UI thread
		if (sResponse != null && !sResponse.header.tipo.equals("D")
				&& sResponse.header.tipo.equals("E") && (sResponse.header.output ==1) )  {
			// Shown only when the header type is "E" and output is 1; a null response shows
			// nothing here.
			Toast.makeText(activity, sResponse.header.messaggio, Toast.LENGTH_SHORT).show();
		}
		// The listener always receives the result, null included, so failure handling is left to
		// the activity.
		if(listener != null) {
			
			listener.asyncTaskResultSendPost(sResponse);
					
		}
	}
}
