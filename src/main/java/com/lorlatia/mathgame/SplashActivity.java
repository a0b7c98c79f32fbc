/*
 * Shows a splash layout for 2 seconds, then opens the intro screen when no USER_NAME is stored in
 * default preferences, or the main screen otherwise, and finishes itself. First, if the stored
 * LAST_VERSION differs from the version in the code, it saves the new version and deletes the
 * avatar files image_1.ini through image_N.ini. N is the stored avatar count plus the user's own
 * avatar count. The routing task is posted on a Handler field so that onDestroy can remove it.
 */
package com.lorlatia.mathgame;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.lorlatia.mathgame.Methods.Methods;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends AppCompatActivity {
    Methods methods;
    /**
     * Delay in milliseconds before routing to the next screen.
     */
    private final int SPLASH_DISPLAY_LENGTH = 2000;
    Handler handler = new Handler();

    public SplashActivity(){
        methods = new Methods();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Fabric.with(this, new Crashlytics());
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_splash);

/*-----version check----*/
        final int VERSION_CODE = 3;
        final int AVATAR_COUNT = 16;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of 0 never equals VERSION_CODE, so the cleanup also runs on first launch.
        int lastVersion = sharedPref.getInt("LAST_VERSION", 0);

        if (lastVersion != VERSION_CODE) {
            // Store new Version
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("LAST_VERSION", VERSION_CODE); editor.apply();

            // With AVATAR_COUNT unset (16 by default) and MY_AVATAR_COUNT 2, totalAvatars is 18,
            // so image_1.ini to image_18.ini are deleted.
            int avatarCount = sharedPref.getInt("AVATAR_COUNT", AVATAR_COUNT);
            int myAvatarCount = sharedPref.getInt("MY_AVATAR_COUNT", 0);

            int totalAvatars = avatarCount+myAvatarCount;
            // The count starts at 1 to match the 1-based file names.
            for (int i=1;i<=totalAvatars;i++){
                String filename = "image_"+i+".ini";
                methods.deleteFile(filename,this);
            }

        }


        /*----version check -----*/


        /* New Handler to start the next Activity
         * and close this Splash-Screen after some seconds.*/
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              /* Go to the intro when no user name is stored, otherwise to the main screen. */
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
                    String userName = settings.getString("USER_NAME","");

                    // An empty string is both the default and the marker for "no user yet".
                    if (userName.equals("")) {

                        Intent introIntent = new Intent(SplashActivity.this, IntroActivity.class);
                        SplashActivity.this.startActivity(introIntent);
                        SplashActivity.this.finish();

                    } else {
                        Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                        SplashActivity.this.startActivity(mainIntent);
                        SplashActivity.this.finish();
                }
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash screen before the delay ends opens no next screen.
        handler.removeCallbacksAndMessages(null);
    }
}
