/*
 * Covers sharing, the other-apps page, the two broadcast receivers for notifications, and
 * connectivity. Receivers are called directly with the app context, and notifications are counted
 * on the shadow NotificationManager. The IS_FOREGROUND preference decides whether a notice is
 * posted. The network is faked by swapping the active NetworkInfo or by sending a
 * CONNECTIVITY_ACTION broadcast.
 */
package com.lorlatia.mathgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlatia.mathgame.Adapters.PanelAdapter;
import com.lorlatia.mathgame.Dialogs.ConsentDialog;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Share, other apps, background notices and offline use.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemTest extends AppTest {

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    @Test
    public void shareStartsAChooserForTheStoreLink() throws Exception {
        storePlayer("سارا", 1, null);
        MainActivity activity = startMain();
        activity.MainMenuClick(10);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text carries the store link with this package's id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.lorlatia.mathgame"));
    }

    @Test
    public void otherAppsOpenAndTheirBackReturnsHome() throws Exception {
        storePlayer("سارا", 1, null);
        MainActivity activity = startMain();
        activity.MainMenuClick(PanelAdapter.APPS_ITEM_ID);
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("appHomeFragment");
        assertTrue(home.isVisible());
        ((ViewGroup) home.getView()).getChildAt(0).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fragmentContainer).getVisibility());
    }

    @Test
    public void factIsPostedOnlyInTheBackground() throws Exception {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        storePlayer("سارا", 1, null);
        startMain();
        // While MainActivity is resumed the flag is true and the receiver posts nothing.
        assertTrue(prefs().getBoolean("IS_FOREGROUND", false));
        new MainActivity.NotificationReceiver().onReceive(app(), new Intent());
        assertEquals(0, shadowOf(manager).size());
        // Pausing clears the flag, and the next call posts one notice.
        main.pause();
        assertFalse(prefs().getBoolean("IS_FOREGROUND", true));
        new MainActivity.NotificationReceiver().onReceive(app(), new Intent());
        assertEquals(1, shadowOf(manager).size());
        // one fact every two days at the most
        manager.cancelAll();
        // A second call right away posts nothing.
        new MainActivity.NotificationReceiver().onReceive(app(), new Intent());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void newGlobalLeaderIsAnnouncedInTheBackground() throws Exception {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        JSONObject leader = player("lead@x.ir", "رضا", 3, 40);
        // Marks the app as in the background without starting any activity.
        prefs().edit().putBoolean("IS_FOREGROUND", false).commit();
        new MainActivity.LeaderReceiver().onReceive(app(), new Intent());
        // the avatar is on its way once the leader is stored; a collection meanwhile loses no notice
        waitUntil(() -> !prefs().getString("LAST_LEADER_TOKEN", "").equals(""));
        System.gc();
        // Picasso hands the avatar over after a short delay on the app's clock
        waitUntil(() -> {
            // Advances the clock in 100 ms steps while polling, so Picasso's delayed hand-over can
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(manager).size() == 1;
        });
        // The stored leader token is the registered leader's.
        assertEquals(leader.getString("usertoken"), prefs().getString("LAST_LEADER_TOKEN", ""));
        // the same leader with the same record is not announced again
        manager.cancelAll();
        new MainActivity.LeaderReceiver().onReceive(app(), new Intent());
        // Waits and idles to give any background work its chance, then checks that no notice came.
        Thread.sleep(500);
        idle();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void offlineLoginShowsRetryThatAsksAgain() throws Exception {
        storePlayer("سارا", 1, null);
        MainActivity activity = startMain();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.MainMenuClick(0);
        idle();
        ConsentDialog dialog = (ConsentDialog) activity.getSupportFragmentManager().findFragmentByTag("consentDialog");
        assertEquals(app().getString(R.string.no_internet), ((TextView) dialog.getView().findViewById(R.id.consentTitle)).getText().toString());
        // Offline, only the retry button shows.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.rejectBtn).getVisibility());
        dialog.getView().findViewById(R.id.acceptBtn).performClick();
        idle();
        ConsentDialog again = (ConsentDialog) activity.getSupportFragmentManager().findFragmentByTag("consentDialog");
        // Retry while still offline shows a new dialog instance and starts no activity.
        assertTrue(again != dialog && again.isAdded());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        again.getView().findViewById(R.id.acceptBtn).performClick();
        // Once online, accept starts LoginActivity for a result.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void returningConnectionRefreshesTheLeaderBoard() throws Exception {
        storePlayer("سارا", 1, player("me@x.ir", "سارا", 1, 10));
        MainActivity activity = startMain();
        player("new@x.ir", "نیما", 2, 50);
        // Builds a connected Wi-Fi NetworkInfo and puts it under the "networkInfo" extra of the
        // broadcast.
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo",
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the first CONNECTED after the start repeats the start's own refresh and is skipped
        activity.sendBroadcast(connected);
        Thread.sleep(500);
        idle();
        // Still only the stored player; the later one arrives after the second broadcast.
        assertEquals(1, activity.applicationData.leaderBoards.size());
        activity.sendBroadcast(connected);
        waitUntil(() -> activity.applicationData.leaderBoards.size() == 2);
        // The refreshed first entry has a name.
        assertNotNull(activity.applicationData.leaderBoards.get(0).getName());
    }
}
