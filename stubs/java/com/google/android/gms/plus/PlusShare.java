/*
 * Stand-in for Google+ (play-services-plus), which no registry serves: builds the share intent
 * for the Google+ app.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {
    static final String PLUS_PACKAGE = "com.google.android.apps.plus";

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage(PLUS_PACKAGE);

        public Builder(Activity activity) {
        }

        public Builder setType(String type) {
            intent.setType(type);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setStream(Uri stream) {
            intent.putExtra(Intent.EXTRA_STREAM, stream);
            return this;
        }

        /**
         * Google+'s PlusShare keeps the content URL in its own extra; this stub writes it to
         * EXTRA_TEXT, replacing setText's text.
         */
        public Builder setContentUrl(Uri url) {
            intent.putExtra(Intent.EXTRA_TEXT, url.toString());
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
