/*
 * Downloads the user's galleries from a web service in the background and replaces the shared
 * Global.localData.galleries list with them. doInBackground sends an authenticated GET for page 1
 * to the URL passed to execute and converts each record of the reply's "gallery" list into a
 * Gallery. It yields that list, an empty list when the reply type is not "D", or null on an I/O
 * error. onPostExecute runs on the UI thread: it dismisses the optional dialog, updates and saves
 * the cache for a non-null result, and then notifies the listener if one was given.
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
import net.alvedex.structures.Gallery;
import net.alvedex.tpapp.Global;

public class GalleryAsyncTask  extends AsyncTask<String, Void, ArrayList<Gallery>> {
    public static final String TAG = "GalleryAsyncTask";
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    static final AndroidJsonFactory JSON_FACTORY = new AndroidJsonFactory();

    /**
     * Exists only when the constructor received a context.
     */
    private ProgressDialog dialog = null;

    // Dichiaro l'interfaccia in modo che possa
    // inviare risultati al chiamante
    public interface OnAsynkTaskEndListener {
        /**
         * When the result is non-null, the cache and settings file are already updated before this
         * runs, so Global.localData.galleries holds the same list as the argument.
         */
        void asynkTaskResultGallery(ArrayList<Gallery> result);
    }

    // Campo per salvare il listener
    OnAsynkTaskEndListener end_loading_listener;
    private int idGallery;
    private Context context;
    public GalleryAsyncTask(int idGallery, OnAsynkTaskEndListener listener, Context _context) {
        // Uso questo costruttore assegno il listener
        // dell'interfaccia. Il listener verrà definito nel chiamante
        end_loading_listener = listener;
        this.idGallery = idGallery;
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
    protected ArrayList<Gallery> doInBackground(String... urls) {
        ArrayList<Gallery> galleries = new ArrayList<Gallery>();

        try {
            // Each request built from this factory gets the JSON parser and a bearer token read
            // from Global.localData.utente when the request is built.
            HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.setParser(new JsonObjectParser(JSON_FACTORY));
                    HttpHeaders headers = request.getHeaders();
                    headers.setAuthorization("Bearer "+ Global.localData.utente.unique_token);
                    headers.setContentType("application/json");

                }
            });
            // Query parameters come from the @Key fields: the user id, an empty id_gallery, page 1
            // and up to 10000 results, so one page covers up to 10000 galleries.
            GalleryUrl galleryURL = new GalleryUrl(urls[0]);
            galleryURL.id_utente = Global.localData.utente.id_utente;
            galleryURL.id_gallery ="";
            galleryURL.pagina = 1;
            galleryURL.risultati_per_pagina = 10000;

            HttpRequest request = requestFactory.buildGetRequest(galleryURL);
            JSONTpAppResponse response = request.execute().parseAs(JSONTpAppResponse.class);
            // Elabora la risposta
            if (response.header.tipo.equals("D")) {
                // Il tipo di dati contenuti dipende dal server
                // utilizzo le interfacce dell'oggetto per enumerare
                // i vari dati
                List<Map<String, Object>> galleryrecords = (List<Map<String, Object>>) response.dati.get("gallery");

                // One Gallery is built per record, in the order the server lists them; ids arrive
                // as strings and are parsed, so a non-numeric id_gallery throws
                // NumberFormatException, which the IOException handler does not catch.
                for (final Map<String, Object> galleryrecord : galleryrecords) {

                    Gallery g = new Gallery();
                        // valori delle varie gallerie
                        g.id_gallery = Integer.parseInt((String) galleryrecord.get("id_gallery"));
                        g.fk_id_utente = (String) galleryrecord.get("fk_id_utente");
                        g.data_inserimento = (String) galleryrecord.get("data_inserimento");
                        g.titolo_gallery = (String) galleryrecord.get("titolo_gallery");
                        g.descrizione_gallery = (String) galleryrecord.get("descrizione_gallery");

                            // An absent or empty parent id is stored as -1, so "" gives -1 and "3"
                            // gives 3.
                            String idparent = (String) galleryrecord.get("id_parent_gallery");
                            // se id_parent == "" non lo gestisco nella classe
                            g.id_parent_gallery = ((idparent != null) && (!idparent.equals("")) ) ? Integer.parseInt((String) galleryrecord.get("id_parent_gallery")) : -1;



                    galleries.add(g);
                }
            } else if (response.header.tipo.equals("E")) {
                // Only output == 1 displays the server message through Global.
                if (response.header.output == 1) //toast error
                {
                    Global.showToastOnMainThread(context, response.header.messaggio);
                }

            }
        }catch (IOException e1) {
            e1.printStackTrace();
            // On I/O failure the result is null, so the cached list is kept.
            galleries = null;
        }
        return galleries;
    }

    @Override
    protected void onPostExecute(final ArrayList<Gallery> result) {


        if (dialog != null) {
            dialog.dismiss();
        }
        // The cache is replaced even by an empty list, e.g. after an "E" response, and the
        // settings file is written before the listener runs. A failed request (null) keeps it.
        if (result != null) {
            Global.localData.galleries = result;
            Global.writeLocalSettingsFile(context);
        }


        if (end_loading_listener != null)
            end_loading_listener.asynkTaskResultGallery(result);
    }

    public static class GalleryUrl extends GenericUrl {
        @Key
        public String id_utente;

        @Key
        public String id_gallery;

        @Key
        public int pagina;

        @Key
        public int risultati_per_pagina;

        public GalleryUrl(String encodedUrl) {
            super(encodedUrl);
        }
    }
}
