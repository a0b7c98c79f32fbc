/*
 * Drives the account screens under Robolectric. Each test seeds preferences and the database
 * through AppTest's storePlayer and player, starts home with startMain, then taps menu entries and
 * dialog buttons and idles the paused main looper so fragment transactions and server replies are
 * applied before asserting. Dialogs are found by fragment tag, so a null lookup shows a dialog was
 * dismissed. The GameServer on port 8642 answers sign-in, profile and avatar requests, and one
 * test stops and restarts it to go offline.
 */
package com.lorlatia.mathgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlatia.mathgame.Database.DataBaseHelper;
import com.lorlatia.mathgame.Methods.Methods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * Editing name and avatar from the profile; signing in through LoginActivity against the
 * server stand-in, with the first-login profile sync, and logging out with confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {
    MainActivity activity;

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The root view of a dialog fragment shown on home. */
    View dialog(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A missing tag gives null. Callers idle first so a pending show transaction has committed
        // before the lookup.
        return dialog == null ? null : dialog.getDialog().getWindow().getDecorView();
    }

    @Test
    public void editFromProfileRefusesEmptyNameThenShowsNewNameAndAvatar() throws Exception {
        storePlayer("سارا", 2, null);
        // A stored list of three avatar ids lets the dialog build its avatar row without fetching
        // it, which is why three children are expected below.
        prefs().edit().putString("AVATARS", "1,2,3").commit();
        activity = startMain();
        activity.MainMenuClick(2);
        activity.profileFragment.getView().findViewById(R.id.editBtn).performClick();
        idle();
        View edit = dialog("editDialog");
        EditText name = edit.findViewById(R.id.nameValue);
        assertEquals("سارا", name.getText().toString());

        // A blank name with only the pipe, the character the server puts between avatar and name
        // (see AppTest.player), must be refused: the dialog stays attached and the stored name is
        // unchanged.
        name.setText(" | ");
        edit.findViewById(R.id.acceptBtn).performClick();
        idle();
        assertTrue(edit.isAttachedToWindow());
        assertEquals("سارا", prefs().getString("USER_NAME", ""));

        name.setText("نیما");
        LinearLayout avatars = edit.findViewById(R.id.avatarHolder);
        assertEquals(3, avatars.getChildCount());
        // Avatar views carry their avatar id as tag, and the boxed Integer 3 matches it by equals.
        avatars.findViewWithTag(3).performClick();
        edit.findViewById(R.id.acceptBtn).performClick();
        idle();
        assertNull(dialog("editDialog"));
        assertEquals("نیما", text(activity, R.id.playerName));
        assertEquals(3, prefs().getInt("USER_IMAGE", 0));
    }

    @Test
    public void editWithoutAnAvatarListWhileOfflineAsksForItOnce() throws Exception {
        storePlayer("سارا", 2, null);
        activity = startMain();
        // Stopping the server after home has started makes the avatar-list request fail when the
        // edit dialog opens.
        server.stop();
        activity.MainMenuClick(2);
        activity.profileFragment.getView().findViewById(R.id.editBtn).performClick();
        Thread.sleep(500);
        idle();
        // The server comes back on the same port, and the loop idles for about 20 × 50 ms = 1 s to
        // show that nothing later fills AVATARS or opens the dialog.
        server = GameServer.start(8642);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNull(dialog("editDialog"));
        assertEquals("", prefs().getString("AVATARS", ""));
    }

    /**
     * A player with a profile on the server signs in on this device: an empty and a wrong password
     * are refused and the screen stays; the right one returns logged_in, home turns to the
     * account (menu, mail, rank) and the first-login sync opens the edit dialog with the server's
     * name and avatar.
     */
    @Test
    public void loginRefusesBadPasswordsThenShowsAccountAndSyncsProfile() throws Exception {
        // Registers the account on the server with avatar 5 and best round 30, so the first-login
        // sync has a name and avatar to bring.
        player("reza@mail.com", "رضا", 5, 30);
        storePlayer("مهمان", 1, null);
        activity = startMain();
        assertEquals(7, activity.mDrawerList.getAdapter().getItemCount());
        activity.MainMenuClick(0);
        // Robolectric records the started activity instead of launching it, so LoginActivity is
        // built from the recorded intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        ((EditText) login.findViewById(R.id.mailValue)).setText("reza@mail.com");
        login.findViewById(R.id.loginBtn).performClick();
        // The empty-password error is set without a request, so it is checked at once; the
        // wrong-password error comes from the server and needs waitUntil.
        assertEquals(app().getString(R.string.login_empty), text(login, R.id.errorText));
        ((EditText) login.findViewById(R.id.passwordValue)).setText("wrong");
        login.findViewById(R.id.loginBtn).performClick();
        waitUntil(() -> text(login, R.id.errorText).equals(app().getString(R.string.login_error)));
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.passwordValue)).setText("pw");
        login.findViewById(R.id.loginBtn).performClick();
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Robolectric does not deliver the result itself, so it is handed back to home with the
        // same request intent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(login).getResultIntent());

        assertEquals(8, activity.mDrawerList.getAdapter().getItemCount());
        assertEquals("reza@mail.com", text(activity, R.id.notEntered));
        assertEquals("reza@mail.com", text(activity, R.id.leftPanelEmail));
        // The account is the only registered player on this server, so its rank is 1.
        waitUntil(() -> text(activity, R.id.playerRank).equals(new Methods().ReplaceNumber("#1")));
        waitUntil(() -> dialog("editDialog") != null);
        assertEquals("رضا", ((EditText) dialog("editDialog").findViewById(R.id.nameValue)).getText().toString());
        assertEquals(5, prefs().getInt("USER_IMAGE", 0));
    }

    @Test
    public void logoutAsksThenOpensIntroWithStoredDataCleared() throws Exception {
        // The stored sign-in reply gives a token and a database user, so home starts logged in.
        storePlayer("من", 2, player("me@mail.com", "من", 2, 40));
        activity = startMain();
        activity.MainMenuClick(8);
        idle();
        View consent = dialog("consentDialog");
        assertEquals(app().getString(R.string.logout_title), ((TextView) consent.findViewById(R.id.consentTitle)).getText().toString());
        consent.findViewById(R.id.acceptBtn).performClick();
        idle();

        assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The default "x" tells the cases apart: "" shows the key is kept with an empty value
        // rather than removed.
        assertEquals("", prefs().getString("USER_NAME", "x"));
        assertEquals("", prefs().getString("USER_TOKEN", "x"));
        DataBaseHelper helper = new DataBaseHelper(app());
        assertNull(helper.getUser());
        helper.closeDatabase();
        assertEquals(7, activity.mDrawerList.getAdapter().getItemCount());
        // nothing sent after the logout brings the account or its cached replies back
        Thread.sleep(500);
        idle();
        assertNull(activity.applicationData.user);
        // readFromFile gives "" for a missing file and for an empty one, so this holds whichever
        // way the cache was cleared.
        assertEquals("", new Methods().readFromFile("score.ini", app()));
    }
}
