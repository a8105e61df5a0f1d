/*
 * Stand-in for Twitter Kit, which no registry serves: the kit that Fabric.with starts, with its
 * credentials.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Twitter {
    private final TwitterAuthConfig authConfig;

    public Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
