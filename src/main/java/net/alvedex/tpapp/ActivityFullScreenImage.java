/*
 * Shows, on a full-screen image view, the bitmap that the caller left in the static field.
 * onCreate reads that field once, so it must be set before this screen starts.
 */
package net.alvedex.tpapp;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one image on the whole screen; Back returns to the caller.
 */
public class ActivityFullScreenImage extends BaseActivity {
    /**
     * Set by the caller just before it starts this screen.
     */
    public static Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        ((ImageView) findViewById(R.id.imgFullScreen)).setImageBitmap(bitmap);
    }
}
