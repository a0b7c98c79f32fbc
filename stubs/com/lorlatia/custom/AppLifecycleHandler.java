/*
 * Stand-in for the maker's custom-views library (not served by any registry), written from its
 * callers: keeps the IS_FOREGROUND preference that MainActivity's receivers read.
 */
package com.lorlatia.custom;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * IS_FOREGROUND is true while an activity of the app is resumed and false once none is.
 */
public class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private int resumed = 0;

    private void store(Activity activity, boolean foreground) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("IS_FOREGROUND", foreground).apply();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
        store(activity, true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (resumed > 0)
            resumed--;
        if (resumed == 0)
            store(activity, false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
