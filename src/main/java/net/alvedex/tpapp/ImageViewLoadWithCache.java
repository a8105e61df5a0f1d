/*
 * AsyncTask that shows an image from a path or address in an ImageView through ImageLoader. The
 * background step only builds display options with memory and disk caching, a loading placeholder,
 * and a fallback icon for empty or failed sources. onPostExecute, on the main thread, then passes
 * the path, view and options to displayImage. Callers construct it with a context, path and view
 * and start it with execute.
 */
package net.alvedex.tpapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageViewLoadWithCache extends AsyncTask<Void, Void, Void> {
    public Context context;
    public String imagePath;
    public ImageView imgView;
    public DisplayImageOptions displayImageOptions;
    public static final String TAG = "ImageViewLoadWithCache";

    public ImageViewLoadWithCache(Context contextIn, String imagePathIn, ImageView imgViewIn) {
        context = contextIn;
        imagePath = imagePathIn;
        imgView = imgViewIn;
    }


    @Override
    protected Void doInBackground(Void... aVoid) {
        // With a null view no options are built here; onPostExecute then builds them and skips
        // displaying.
        if(imgView == null) {
            Log.e(TAG, "imgView null");
        }
        else {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.loading)
                    .showImageForEmptyUri(R.drawable.ic_applicazione)
                    .showImageOnFail(R.drawable.ic_applicazione)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true);

            displayImageOptions = builder.build();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Covers the case where doInBackground built nothing, so the options used below are never
        // null.
        if(displayImageOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.loading)
                    .showImageForEmptyUri(R.drawable.ic_applicazione)
                    .showImageOnFail(R.drawable.ic_applicazione)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true);

            displayImageOptions = builder.build();
        }

        // displayImage is called here because onPostExecute runs on the main thread, where it
        // updates the view.
        if(imgView != null && imagePath != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(imagePath, imgView, displayImageOptions);
        } else
            Log.e("TAG", "imgView null");
    }
}
