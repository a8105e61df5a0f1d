/*
 * Process-wide static state and helpers used by the activities: the files path, the in-memory
 * InternalData, the shared font, user icon and image options. InternalData is persisted with Java
 * serialization to local.obj in app-private storage; getLocalSettingsFile reads it and
 * writeLocalSettingsFile writes it. The bitmap helpers save JPEGs, load images synchronously
 * through ImageLoader, and scale bitmaps into a bounding box, optionally recycling the source.
 */
package net.alvedex.tpapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class Global {
    /**
     * Set in BaseActivity.onCreate; null before that.
     */
    public static String appPath = null;
    /**
     * Reset to null by getLocalSettingsFile whenever reading fails, so readers must handle null.
     */
    public static InternalData localData = null;
    public static Typeface font;
    public static Drawable UserIcon = null;
    /**
     * Built on first use by getBitmapFromURL and reused after that.
     */
    public static DisplayImageOptions displayImageOptions = null;

    /**
     * Replaces localData with the object read from local.obj. Any failure sets localData to null:
     * a missing file, a corrupt stream, or a stored class that no longer matches.
     */
    public static void getLocalSettingsFile(Context context) {
        try (FileInputStream fis = context.openFileInput("local.obj");
             ObjectInputStream is = new ObjectInputStream(fis)) {
            localData = (InternalData) is.readObject();
        } catch (FileNotFoundException | StreamCorruptedException fnfre) {
            localData = null;
        } catch (IOException | ClassNotFoundException ioe) {
            localData = null;
        } catch (Exception ioe) {
            localData = null;
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to filePath + fileName, so filePath must end with
     * a separator. Returns false on an I/O failure. The bitmap is recycled only after a successful
     * write, and only when willRecycle is set.
     */
    public static boolean saveBitmapToLocalStorage(String filePath, String fileName, Bitmap myBitmap, boolean willRecycle) {
        File directory = new File(filePath);
        // The mkdirs result is not checked; a failure surfaces as an IOException below and a false
        // return.
        if(!directory.exists())
            directory.mkdirs();
        File f =  new File(directory, fileName);
        try {
            if(!f.exists())
                f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        FileOutputStream fo;
        try {
            fo = new FileOutputStream(filePath + fileName);
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        try {
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if(willRecycle)
            myBitmap.recycle();

        return true;
    }

    /**
     * Blocking load through ImageLoader's disk cache; must run off the main thread. Callers recycle
     * the bitmap, so it is not kept in the memory cache, which would hand the same bitmap to a
     * concurrent caller. The options are built once and reused, and RGB_565 drops any alpha channel.
     */
    public static Bitmap getBitmapFromURL(String src) {
        ImageLoader imageLoader = ImageLoader.getInstance();

        if(Global.displayImageOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                    .showImageOnLoading(android.R.color.transparent)
                    .showImageForEmptyUri(R.drawable.ic_applicazione)
                    .showImageOnFail(R.drawable.ic_applicazione)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true);

            Global.displayImageOptions = builder.build();
        }

        return imageLoader.loadImageSync(src, displayImageOptions);
    }

    /**
     * Fits the bitmap into a square whose side is the screen width divided by 4.2, truncated. On a
     * 1080-pixel-wide screen the side is 257, so a 1000×500 bitmap becomes 257×128. The original
     * bitmap is not recycled.
     */
    public static Bitmap getFormatedThumb(Bitmap originalBitmap, Context contextIn) {
        WindowManager wm = (WindowManager) contextIn.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int w = display.getWidth(); // deprecated

        // Thumb side is a fraction of the screen width
        int arWidth = (int)(w / 4.2);

        return Global.getResizedBitmap(originalBitmap, arWidth, arWidth, false);
    }

    /**
     * Deletes only the directory's direct children, and the delete results are ignored, so a child
     * that is a non-empty directory stays. A path that is not a directory does nothing.
     */
    public static void deleteFilesOnPath(String filePath) {
        File directory = new File(filePath);

        if(directory.isDirectory()) {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++) {
                new File(directory, children[i]).delete();
            }
        }
    }

    /**
     * Matches by name only: it deletes the child of filePath whose name equals fileToDel's,
     * whatever directory fileToDel itself points to.
     */
    public static void deleteFileOnPath(String filePath, File fileToDel) {
        File directory = new File(filePath);

        if(directory.isDirectory()) {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++) {
                if(new File(directory, children[i]).getName().equals(fileToDel.getName()))
                    new File(directory, children[i]).delete();
            }
        }
    }

    /**
     * Overwrites local.obj with localData. Every object reachable from it must be Serializable;
     * otherwise the NotSerializableException, an IOException, is only printed.
     */
    public static void writeLocalSettingsFile(Context context) {
        try (FileOutputStream fos = context.openFileOutput("local.obj", Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(localData);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a short toast from any thread: it is posted to the main thread, where toasts must run.
     */
    public static void showToastOnMainThread(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Keeps the aspect ratio and fits the bitmap within maxWidth by maxHeight, fixing whichever
     * side reaches its bound first. For example, 1000×500 into 257×257 has ratio 2 against 1, so
     * the width becomes 257 and the height (int)(257*500/1000) = 128. A bitmap smaller than both
     * bounds is copied, not enlarged; one equal to a bound is still rescaled.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int maxWidth, int maxHeight, boolean willRecycle) {
        float width = bm.getWidth();
        float height = bm.getHeight();

        float ratioBitmap = width / height;
        float ratioMax = (float)maxWidth/(float)maxHeight;

        Bitmap resizedBitmap;

        //Dimensioni minori dell'img
        if(width < maxWidth && height < maxHeight)
            resizedBitmap = Bitmap.createBitmap(bm);
        else {
            if (ratioBitmap > ratioMax)
                resizedBitmap = Bitmap.createScaledBitmap(bm, maxWidth, (int) (maxWidth * height / width), false);
            else
                resizedBitmap = Bitmap.createScaledBitmap(bm, (int) (maxHeight * width / height), maxHeight, false);
        }

        //Recycle
        if(willRecycle) {
            // createBitmap may return the source object itself, and recycling it then would
            // destroy the result.
            if (resizedBitmap != bm) {     //Se le bitmap non sono uguali le vecchie vanno distrutte
                bm.recycle();
            }
        }

        return resizedBitmap;
    }
}
