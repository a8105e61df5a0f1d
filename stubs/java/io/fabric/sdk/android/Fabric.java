/*
 * Stand-in for Fabric, which no registry serves: keeps the application context and the kits that
 * the app starts.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    private final Context context;
    private final Object[] kits;

    private Fabric(Context context, Object[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        singleton = new Fabric(context.getApplicationContext(), kits);
        return singleton;
    }
}
