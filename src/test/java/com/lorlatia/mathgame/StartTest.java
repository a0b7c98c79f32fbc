/*
 * Builds SplashActivity, advances the clock 2 seconds so its delayed start fires, and reads which
 * activity it opened. A stored name or version preference sets up each case beforehand.
 */
package com.lorlatia.mathgame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The splash goes to the intro on a fresh install and straight home once a name is
 * stored.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    Intent splashTarget() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds lets the splash's delayed navigation run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void freshInstallGoesToIntro() {
        // With nothing stored, the splash opens the intro.
        assertEquals(IntroActivity.class.getName(), splashTarget().getComponent().getClassName());
    }

    @Test
    public void storedNameGoesHomeShowingIt() throws Exception {
        // A stored name without a login reply is enough to go straight home.
        storePlayer("سارا", 2, null);
        assertEquals(MainActivity.class.getName(), splashTarget().getComponent().getClassName());
        MainActivity activity = startMain();
        assertEquals("سارا", ((TextView) activity.findViewById(R.id.playerName)).getText().toString());
    }

    @Test
    public void versionChangeClearsCachedAvatars() throws Exception {
        new com.lorlatia.mathgame.Methods.Methods().writeToFile("image_3.ini", "x", app());
        // LAST_VERSION set to 2 counts as a version change, and the splash deletes the cached
        // avatar file.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("LAST_VERSION", 2).commit();
        splashTarget();
        // After deletion, readFromFile reads back as empty.
        assertEquals("", new com.lorlatia.mathgame.Methods.Methods().readFromFile("image_3.ini", app()));
    }
}
