/*
 * Uploads a photo file and its metadata to the server as one multipart/form-data POST. The
 * constructor stores the photo, file path and activity, and onPreExecute shows a progress dialog
 * on that activity. doInBackground reformats the insert date, builds one text part per field plus
 * a file part named "foto", and returns the parsed reply. onPostExecute dismisses the dialog and
 * passes the reply, or null after any exception, to the optional listener; no local list is
 * updated here.
 */
package net.alvedex.webservices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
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
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.MultipartContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import net.alvedex.model.JSONTpAppResponse;
import net.alvedex.structures.Photo;
import net.alvedex.tpapp.Global;

public class InsertPhotoAsyncTask2 extends AsyncTask<String, Void, JSONTpAppResponse> {
    public static final String TAG = "InsertPhotoAsyncTask2";

    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    static final AndroidJsonFactory JSON_FACTORY = new AndroidJsonFactory();

    private String pathPhoto = null;
    private long imageSize = 0;
    // Risposta restituita dal server
    private String response = "NULL";
    private String imageDisplayName = "";

    /**
     * Created in onPreExecute and cleared in onPostExecute, so it exists only while the task runs.
     */
    private ProgressDialog progress = null;

    private Photo photo;
    private Activity activity;

    public interface OnAsynkTaskEndListener {
        void genericResult(JSONTpAppResponse response);
    }

    // Campo per salvare il listener
    private OnAsynkTaskEndListener listener;

    /**
     * pathPhoto must name a readable file, and _photo supplies data_inserimento, titolo_foto,
     * descrizione_foto and id_gallery, all read in doInBackground; a null title makes the part
     * building fail, which ends in a null result.
     */
    public InsertPhotoAsyncTask2(long _imageSize, Photo _photo, String pathPhoto, Activity activity, OnAsynkTaskEndListener listener) {
        this.pathPhoto = pathPhoto;
        imageSize = _imageSize;
        photo = _photo;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        progress = new ProgressDialog(activity);
        progress.setMessage("Invio richiesta in corso...");
        progress.show();
    }

    @Override
    protected JSONTpAppResponse doInBackground(String... urls) {
        JSONTpAppResponse response = null;
        try {
            // The date is converted from the dd-MM-yyyy - HH:mm form to yyyy/MM/dd-HH:mm:ss; the
            // input has no seconds, so they are written as 00.
            SimpleDateFormat currentFormat = new SimpleDateFormat("dd-MM-yyyy - HH:mm");
            SimpleDateFormat newFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");

            String data_inserimento;
            try {
                data_inserimento = newFormat.format(currentFormat.parse(photo.data_inserimento));
            } catch (ParseException e) {
                e.printStackTrace();
                data_inserimento = "0000/00/00-00:00:00";
            }

            HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {

                    request.setParser(new JsonObjectParser(JSON_FACTORY));
                    HttpHeaders headers = request.getHeaders();
                    headers.setAuthorization("Bearer " + Global.localData.utente.unique_token);
                    // Each request from this factory gets the JSON parser, the bearer token read
                    // from Global.localData.utente and an empty Accept-Encoding header.
                    headers.setAcceptEncoding("");

                }
            });

            File toUpload = new File(pathPhoto);

            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("id_utente", Global.localData.utente.id_utente);
            paramMap.put("data_inserimento", data_inserimento);
            paramMap.put("titolo_foto", photo.titolo_foto);
            // The description is sent with "---" appended, so "Beach" goes out as "Beach---" and a
            // null description as "null---"; the int gallery id becomes text, e.g. 4 gives "4".
            paramMap.put("descrizione_foto", photo.descrizione_foto+"---");
            paramMap.put("id_gallery", photo.id_gallery + "");

            // Costruisco la richiesta di multipart
            MultipartContent content = new MultipartContent().setMediaType(
                    new HttpMediaType("multipart/form-data").setParameter("boundary", "__END_OF_PART__"));
            // Each text part carries only a Content-Disposition header naming its field; HashMap
            // order is unspecified, so these parts may come in any order, but the file part is
            // always added after them.
            for (String name : paramMap.keySet()) {
                MultipartContent.Part part = new MultipartContent.Part(
                        new ByteArrayContent(null, paramMap.get(name).getBytes()));
                part.setHeaders(new HttpHeaders().set(
                        "Content-Disposition", String.format("form-data; name=\"%s\"", name)));
                content.addPart(part);
            }
            // The file part has no media type and uses the file's own name as filename under the
            // form field "foto".
            FileContent fileContent = new FileContent(null, toUpload);
            MultipartContent.Part part = new MultipartContent.Part(fileContent);

            HttpHeaders headersFile = new HttpHeaders();
            headersFile.set(
                    "Content-Disposition",
                    String.format("form-data; name=\"foto\"; filename=\"%s\"", toUpload.getName()));
            headersFile.setAcceptEncoding("gzip, deflate");
            part.setHeaders(headersFile);
            content.addPart(part);
            // Ottengo la risposta dell'upload
            GenericUrl genericUrl = new GenericUrl(urls[0]);
            HttpRequest request = requestFactory.buildPostRequest(genericUrl, content);
            // Any exception from building or sending the request, including a missing file, is
            // caught below and yields a null result.
            HttpResponse httpresp = request.execute();
            response = httpresp.parseAs(JSONTpAppResponse.class);

            // Every reply is returned whatever its type; only an "E" with output == 1 also shows
            // the server message on the activity.
            Log.d(TAG, response.header.tipo);
            // Elabora la risposta
            if (response.header.tipo.equals("D")) {

            } else if (response.header.tipo.equals("E")) {
                if (response.header.output == 1) { //toast error
                    Global.showToastOnMainThread(activity, response.header.messaggio);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            response = null;
        }
        return response;
    }

    @Override
    protected void onProgressUpdate(Void... unsued) {
    }

    @Override
    protected void onPostExecute(JSONTpAppResponse sResponse) {
        // progress was set in onPreExecute, which runs before this on the same thread, so it is
        // non-null here.
        progress.dismiss();
        progress = null;

        if (listener != null) {
            listener.genericResult(sResponse);
        }
    }
}
