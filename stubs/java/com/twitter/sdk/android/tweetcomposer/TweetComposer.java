/*
 * Stand-in for Twitter Kit's tweet composer, which no registry serves: builds the share intent
 * with the link and the image, aimed at the Twitter app when it is installed.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.net.URL;

public class TweetComposer {
    static final String TWITTER_PACKAGE = "com.twitter.android";

    public static class Builder {
        private final Context context;
        private URL url;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Intent createIntent() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            if (url != null)
                intent.putExtra(Intent.EXTRA_TEXT, url.toString());
            if (image != null) {
                intent.putExtra(Intent.EXTRA_STREAM, image);
                intent.setType("image/jpeg");
            } else {
                intent.setType("text/plain");
            }
            // Without the Twitter app, Twitter Kit's composer returns a browser view intent for
            // its tweet web page; this stub keeps ACTION_SEND.
            try {
                context.getPackageManager().getPackageInfo(TWITTER_PACKAGE, 0);
                intent.setPackage(TWITTER_PACKAGE);
            } catch (PackageManager.NameNotFoundException e) {
                // Without the Twitter app any app that shares text or images can take it.
            }
            return intent;
        }
    }
}
