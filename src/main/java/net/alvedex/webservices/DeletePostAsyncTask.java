/*
 * Sends an authenticated DELETE for one post and reports the parsed server reply to a listener.
 * The steps match the photo deletion task: the dialog is shown before the request, and the request
 * runs on a background thread with the user id and post id as query parameters. The dialog is
 * dismissed before the listener receives the reply, or null after an I/O error.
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

import net.alvedex.model.JSONTpAppResponse;
import net.alvedex.tpapp.Global;

public class DeletePostAsyncTask  extends AsyncTask<String, Void, JSONTpAppResponse> {
    public static final String TAG = "DeletePostAsyncTask";
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    static final AndroidJsonFactory JSON_FACTORY = new AndroidJsonFactory();

    private ProgressDialog dialog = null;
    // Risposta restituita dal server
    private String response = "NULL";
    // Dichiaro l'interfaccia in modo che possa
    // inviare risultati al chiamante
    public interface OnAsynkTaskEndListener {
        void asyncTaskResultDeletePost(JSONTpAppResponse response);
    }
    private int idPost;
    // Campo per salvare il listener
    OnAsynkTaskEndListener end_loading_listener;
    private Context context;

    /**
     * The context must be non-null since the dialog is created here, and the listener must be
     * non-null because onPostExecute calls it directly.
     */
    public DeletePostAsyncTask(int _idPost, OnAsynkTaskEndListener listener, Context _context) {
        end_loading_listener = listener;
        idPost = _idPost;
        context = _context;
        dialog = new ProgressDialog(context);
    }

    public String SEND(String url) {
        return null;
    }

    @Override
    protected void onPreExecute() {

        dialog.setMessage("Caricamento...");
        dialog.show();
    }

    @Override
    protected JSONTpAppResponse doInBackground(String... urls) {
        JSONTpAppResponse response = null;

        try {
            HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.setParser(new JsonObjectParser(JSON_FACTORY));
                    HttpHeaders headers = request.getHeaders();
                    // The token is read inside the initializer when the request is built, so it
                    // reflects the user data at execution time rather than at construction.
                    headers.setAuthorization("Bearer "+ Global.localData.utente.unique_token);
                }
            });
            PostUrl posturl = new PostUrl(urls[0]);
            posturl.id_utente = Global.localData.utente.id_utente;
            posturl.id_post = idPost;

            HttpRequest request = requestFactory.buildDeleteRequest(posturl);
            // The reply object is returned whether header.tipo is "D", "E" or anything else; only
            // "E" with output == 1 leads to the message display.
            response = request.execute().parseAs(JSONTpAppResponse.class);

            // Elabora la risposta
            if (response.header.tipo.equals("D")) {

            } else if (response.header.tipo.equals("E")) {
                // Se sono stati impostati output visibili
                // li faccio vedere all'utente
                if (response.header.output == 1) { //toast error
                    Global.showToastOnMainThread(context, response.header.messaggio);
                }

            }
        }catch (IOException ex) {
            // An I/O failure, including one raised while parsing the reply, returns null to the
            // listener.
            response = null;
        }
        return response;
    }

    @Override
    protected void onPostExecute(JSONTpAppResponse result) {

        if (dialog != null) {
            dialog.dismiss();
        }

        end_loading_listener.asyncTaskResultDeletePost(result);
    }

    /**
     * id_utente and id_post are sent as query parameters of the DELETE request, not in a body.
     */
    public static class PostUrl extends GenericUrl {
        @Key
        public String id_utente;
        @Key
        public int id_post;
        public PostUrl(String encodedUrl) {
            super(encodedUrl);
        }
    }
}
