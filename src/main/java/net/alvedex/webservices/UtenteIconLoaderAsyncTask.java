/*
 * Downloads one image off the main thread: doInBackground opens the first URL passed to execute,
 * decodes the stream into a drawable named after that URL, and always closes the stream.
 */
package net.alvedex.webservices;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the user's avatar from the given URL. The result is null when the download or the
 * decoding fails.
 */
public class UtenteIconLoaderAsyncTask extends AsyncTask<String, Void, Drawable> {
    public static final String TAG = "UtenteIconLoaderAsyncTask";

    @Override
    protected Drawable doInBackground(String... urls) {
        try {
            InputStream input = new URL(urls[0]).openStream();
            try {
                return Drawable.createFromStream(input, urls[0]);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
