/*
 * Exercises friends and followers between this device's player and other players registered
 * directly on the local GameServer through AppTest.player and post. A player follows another by
 * posting act=submit with its usertoken and the other's mail to the followers path, and the same
 * path with only ud lists that player's friends. Tests start home logged in and wait for the first
 * friends round. They then act through menu dialogs, the friend card's popup menu or a direct
 * GetFriends call, and wait for the leaderboard size, the dialog state or a toast to change.
 */
package com.lorlatia.mathgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlatia.mathgame.Methods.Methods;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Friends against the server stand-in: add by mail, remove from the friend's card, an unknown
 * mail, the new-follower notice.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendTest extends AppTest {
    static final String FOLLOWERS = "app_upload/applications/games/API/followers/";
    final Methods methods = new Methods();
    MainActivity activity;

    static JSONObject me() throws Exception {
        return player("me@mail.com", "من", 2, 40);
    }

    /** Home for the logged-in player, once its first friends round (ranks included) is applied. */
    void startLoggedIn(JSONObject me) throws Exception {
        storePlayer("من", 2, me);
        activity = startMain();
        // friendLeaderboards also holds the player's own entry, so it is non-empty once the first
        // friends reply is applied, even with no friends.
        waitUntil(() -> !activity.applicationData.friendLeaderboards.isEmpty());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Menu id 4, the mail typed into the add-friend dialog, add tapped. */
    DialogFragment addByMail(String mail) {
        activity.MainMenuClick(4);
        idle();
        DialogFragment dialog = dialog("addFriendDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.friendValue)).setText(mail);
        dialog.getDialog().findViewById(R.id.addBtn).performClick();
        // Returns without waiting; callers wait for the effect of the server's reply.
        return dialog;
    }

    /** The friends tab (pager page 1) list, laid out. */
    RecyclerView friendsList() {
        RecyclerView list = activity.fragments.get(1).getView().findViewById(R.id.leaderBoardList);
        // A RecyclerView binds rows only after measure and layout, so without these calls
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void addByMailThenRemoveFromCardFollowTheServer() throws Exception {
        startLoggedIn(me());
        // Registered after home started, so the first friends round had no friends and the count
        // starts at 0.
        player("ali@mail.com", "علی", 3, 90);
        assertEquals(methods.ReplaceNumber("0"), text(R.id.friendsCount));

        DialogFragment add = addByMail("ali@mail.com");
        // Two entries are the player's own plus the added one.
        waitUntil(() -> activity.applicationData.friendLeaderboards.size() == 2 && !add.isAdded());
        assertEquals(methods.ReplaceNumber("1"), text(R.id.friendsCount));
        assertEquals(1, activity.pager.getCurrentItem());
        RecyclerView list = friendsList();
        assertEquals(3, list.getAdapter().getItemCount()); // ali, me, the add row
        // Position 0 is the added player, whose best round 90 is above the own 40, the list being
        // highest first.
        View aliRow = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("علی", ((TextView) aliRow.findViewById(R.id.leaderBoardName)).getText().toString());

        // Ali's card, its more menu, the item with id 2 (remove).
        aliRow.performClick();
        idle();
        DialogFragment card = dialog("leaderBoardDialog");
        card.getDialog().findViewById(R.id.moreBtn).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListAdapter items = menu.getAdapter();
        // The remove item is found by its ID rather than by a fixed position in the popup.
        int remove = 0;
        while (((Classes.OptionItem) items.getItem(remove)).getID() != 2)
            remove++;
        menu.performItemClick(items.getView(remove, null, menu), remove, items.getItemId(remove));
        waitUntil(() -> activity.applicationData.friendLeaderboards.size() == 1 && !card.isAdded());
        assertEquals(methods.ReplaceNumber("0"), text(R.id.friendsCount));
        assertEquals(2, friendsList().getAdapter().getItemCount()); // me, the add row
        // The followers path now lists no friends for this ud, so the removal reached the server.
        assertEquals(0, new JSONObject(post(FOLLOWERS, "ud=" + activity.applicationData.ud)).getJSONArray("friends").length());
    }

    @Test
    public void unknownMailShowsAddErrorAndAddsNobody() throws Exception {
        startLoggedIn(me());
        DialogFragment add = addByMail("nobody@mail.com");
        // The toast follows the server's reply, so the test waits for it, and the add dialog stays
        // added.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.add_error), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isAdded());
        assertEquals(methods.ReplaceNumber("0"), text(R.id.friendsCount));
    }

    /**
     * The follower baseline is the friends reply cached by the last session and read at start; a
     * refresh that brings more followers announces the difference.
     */
    @Test
    public void newFollowerAfterRefreshShowsNotice() throws Exception {
        JSONObject me = me(), ali = player("ali@mail.com", "علی", 3, 90);
        // The second player follows this one before any session starts, so the first start already
        // shows one follower.
        post(FOLLOWERS, "act=submit&ud=" + ali.getString("usertoken") + "&value=me@mail.com");
        startLoggedIn(me);
        assertEquals(methods.ReplaceNumber("1"), text(R.id.followersCount));
        // Ending the first session leaves its cached friends reply, which the second start reads
        // as the follower baseline.
        main.pause().stop().destroy();
        startLoggedIn(me);

        JSONObject sara = player("sara@mail.com", "سارا", 4, 10);
        post(FOLLOWERS, "act=submit&ud=" + sara.getString("usertoken") + "&value=me@mail.com");
        // A manual refresh brings two followers against the baseline of one, so the notice starts
        // with 2 − 1 = 1.
        activity.GetFriends();
        waitUntil(() -> dialog("newFollowerDialog") != null);
        // One more idle lets pending main-looper work run before the notice text is read.
        idle();
        String notice = ((TextView) dialog("newFollowerDialog").getDialog().findViewById(R.id.newFollowerDesc)).getText().toString();
        assertTrue(notice, notice.startsWith(methods.ReplaceNumber("1")));
        assertEquals(methods.ReplaceNumber("2"), text(R.id.followersCount));
    }
}
