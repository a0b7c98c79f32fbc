/*
 * Plain stand-in for the Fabric crash-reporting SDK (a crash-reporting service is not rebuilt
 * here): it accepts the kits and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
