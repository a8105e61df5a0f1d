/*
 * Downloads the user's post categories from a web service in the background and stores them in the
 * shared Global.localData cache. doInBackground sends an authenticated GET to the URL passed to
 * execute and turns each record of the reply's "postcategory" list into a CategoryPost. It returns
 * that list, or null when the request fails with an I/O error. onPostExecute then runs on the UI
 * thread: it dismisses the dialog if one was created, replaces the cache and saves the settings
 * file for a non-null result, and finally hands the result to the optional listener.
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
import net.alvedex.structures.CategoryPost;
import net.alvedex.tpapp.Global;

public class CategoryPostAsyncTask  extends AsyncTask<String, Void, ArrayList<CategoryPost>> {
    public static final String TAG = "CategoryPostAsyncTask";
    /**
     * Shared by all instances; each doInBackground builds its own request factory from this
     * transport.
     */
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    static final AndroidJsonFactory JSON_FACTORY = new AndroidJsonFactory();

    /**
     * Created only when a context is given and null otherwise, which onPostExecute checks before
     * dismissing it.
     */
    private ProgressDialog dialog = null;

    // Dichiaro l'interfaccia in modo che possa
    // inviare risultati al chiamante
    public interface OnAsynkTaskEndListener {
        /**
         * Called on the UI thread after the cache update, and receives null when the request
         * failed.
         */
        void asynkTaskResultCategoryPost(ArrayList<CategoryPost> result);
    }

    // Campo per salvare il listener
    OnAsynkTaskEndListener end_loading_listener;
    private Context context;
    /**
     * Both arguments may be null: without a listener the result only reaches the cache, and
     * without a context no dialog is created.
     */
    public CategoryPostAsyncTask(OnAsynkTaskEndListener listener, Context _context) {
        // Uso questo costruttore assegno il listener
        // dell'interfaccia. Il listener verrà definito nel chiamante
        end_loading_listener = listener;
        context = _context;
        if (context != null) {
            dialog = new ProgressDialog(context);
        }

    }

    @Override
    protected void onPreExecute() {

        if (context != null) {
        }
    }

    @Override
    protected ArrayList<CategoryPost> doInBackground(String... urls) {
        ArrayList<CategoryPost> categoryposts = new ArrayList<CategoryPost>();

        try {
            // The initializer runs for each request built by the factory, so the bearer token is
            // read from Global.localData.utente at build time and must be set before the task
            // starts.
            HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {

                    request.setParser(new JsonObjectParser(JSON_FACTORY));
                    HttpHeaders headers = request.getHeaders();
                    headers.setAuthorization("Bearer "+ Global.localData.utente.unique_token);

                    headers.setContentType("application/json");

                }
            });
            // urls[0] is the endpoint; the @Key fields of CategoryUrl are added as query
            // parameters, asking for page 1 with up to 10000 results and an empty id_category.
            CategoryUrl categoriaurl = new CategoryUrl(urls[0]);
            categoriaurl.id_utente = Global.localData.utente.id_utente;
            categoriaurl.id_category = "";
            categoriaurl.pagina = 1;
            categoriaurl.risultati_per_pagina = 10000;

            HttpRequest request = requestFactory.buildGetRequest(categoriaurl);
            // The JSON body is mapped onto JSONTpAppResponse; header.tipo selects the branch
            // below, and any other value leaves the list empty.
            JSONTpAppResponse response = request.execute().parseAs(JSONTpAppResponse.class);
            // Elabora la risposta
            if (response.header.tipo.equals("D")) {
                // Il tipo di dati contenuti dipende dal server
                // utilizzo le interfacce dell'oggetto per enumerare
                // i vari dati
                List<Map<String, Object>> galleryrecords = (List<Map<String, Object>>) response.dati.get("postcategory");

                for (final Map<String, Object> categoryrecord : galleryrecords) {

                    CategoryPost categoryPost = new CategoryPost();
                    // id_category arrives as a string and is parsed; a non-numeric value throws
                    // NumberFormatException, which the IOException handler below does not catch.
                    categoryPost.id_category = Integer.parseInt((String) categoryrecord.get("id_category"));
                    categoryPost.fk_id_utente = (String) categoryrecord.get("fk_id_utente");
                    categoryPost.data_inserimento = (String) categoryrecord.get("data_inserimento");
                    categoryPost.titolo_category = (String) categoryrecord.get("titolo_category");
                    categoryPost.descrizione_category = (String) categoryrecord.get("descrizione_category");

                    String idparent = (String) categoryrecord.get("id_parent_category");
                    // An absent or empty parent id becomes -1, so "" or null gives -1 while "12"
                    // gives 12.
                    categoryPost.id_parent_category = ((idparent != null) && (!idparent.equals("")) ) ? Integer.parseInt((String) categoryrecord.get("id_parent_category")) : -1;

                    categoryposts.add(categoryPost);
                }
            } else if (response.header.tipo.equals("E")) {
                // Only output == 1 shows the server message; the method still returns the empty
                // list.
                if (response.header.output == 1) //toast error
                {
                    Global.showToastOnMainThread(context, response.header.messaggio);
                }

            }
        }catch (IOException e1) {
            e1.printStackTrace();
            // On I/O failure the result is null, so the cached list is kept.
            categoryposts = null;
        }
        return categoryposts;
    }

    @Override
    protected void onPostExecute(final ArrayList<CategoryPost> result) {

        if (dialog != null) {
            dialog.dismiss();
        }

        // The cache is replaced even by an empty list, e.g. after an "E" response, and the
        // settings file is written before the listener runs. A failed request (null) keeps it.
        if (result != null) {
            Global.localData.categoriesPost = result;
            Global.writeLocalSettingsFile(context);
        }

        if (end_loading_listener != null)
            end_loading_listener.asynkTaskResultCategoryPost(result);
    }

    public static class CategoryUrl extends GenericUrl {
        @Key
        public String id_utente;

        @Key
        public String id_category;

        @Key
        public int pagina;

        @Key
        public int risultati_per_pagina;

        public CategoryUrl(String encodedUrl) {
            super(encodedUrl);
        }
    }
}
