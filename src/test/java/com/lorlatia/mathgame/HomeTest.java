package com.lorlatia.mathgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorlatia.mathgame.Fragments.UserProfileFragment;
import com.lorlatia.mathgame.Methods.Methods;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * The home leaderboard, a player's card and profile, and help, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {
    /**
     * Posts with act=submit link the ud token's player to a value, which is either an email or a
     * usertoken; both forms are used below.
     */
    static final String FOLLOWERS = "app_upload/applications/games/API/followers/";
    final Methods methods = new Methods();

    /** The global tab: pager page 0. */
    static RecyclerView globalList(MainActivity activity) {
        // Page 0 of the pager is the global tab, which the first test also finds marked with the
        // "main" argument.
        return activity.fragments.get(0).getView().findViewById(R.id.leaderBoardList);
    }

    /** The names shown by a leaderboard list's player rows, in order (the add row has none). */
    static List<String> names(RecyclerView list) {
        // Lays the list out at 480 by 4000, so every row has a view holder;
        // findViewHolderForAdapterPosition gives null for rows that are not bound.
        IntroTest.layout(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            TextView name = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.leaderBoardName);
            // Rows without a name view, such as the add row, are skipped, so 5 items give 4 names.
            if (name != null)
                names.add(name.getText().toString());
        }
        return names;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Registers this device's player with a round of its own and stores it logged in. */
    static void logIn(String name, int high) throws Exception {
        storePlayer(name, 1, player("me@x.ir", name, 1, high));
    }

    @Test
    public void globalTabListsTopListWithRankAndRefreshes() throws Exception {
        player("ali@x.ir", "علی", 2, 50);
        player("bita@x.ir", "بیتا", 3, 90);
        post("app_upload/applications/users/api/login/", "mail=anon@x.ir&password=pw"); // no name yet
        logIn("من", 70);
        MainActivity activity = startMain();
        assertTrue(activity.fragments.get(0).getArguments().getBoolean("main"));
        RecyclerView list = globalList(activity);
        // There are four players: the three registered ones and this device's own.
        waitUntil(() -> names(list).size() == 4);
        // Highest first, 90, 70, then 50, with the login-only player last under the list's default
        // name.
        assertEquals(Arrays.asList("بیتا", "من", "علی", "بازیکن"), names(list));
        assertEquals(5, list.getAdapter().getItemCount());
        // Row 1 is this device's player, and it alone is marked selected.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isSelected());
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.isSelected());
        // The first row's rank is 1 in the app's digits, and the header shows this player's rank
        // as #2.
        assertEquals(methods.ReplaceNumber("1"), text(list.findViewHolderForAdapterPosition(0).itemView, R.id.leaderBoardRank));
        assertEquals(methods.ReplaceNumber("#2"), text(activity.getWindow().getDecorView(), R.id.playerRank));

        player("sara@x.ir", "سارا", 4, 200);
        SwipeRefreshLayout swipe = activity.fragments.get(0).getView().findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout has no public way to fire its listener, so reflection reads the
        // private mListener and calls onRefresh as a swipe would; this depends on that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Sara's 200 goes on top, which pushes this player's rank to #3.
        waitUntil(() -> names(list).size() == 5);
        assertEquals(Arrays.asList("سارا", "بیتا", "من", "علی", "بازیکن"), names(list));
        assertEquals(methods.ReplaceNumber("#3"), text(activity.getWindow().getDecorView(), R.id.playerRank));
        // The spinner is cleared once the refreshed reply lands.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void cachedTopListIsShownBeforeAnyReply() throws Exception {
        player("bita@x.ir", "بیتا", 3, 90);
        logIn("من", 70);
        MainActivity first = startMain();
        waitUntil(() -> names(globalList(first)).size() == 2);
        // The first activity is destroyed, the server stopped and the in-memory boards cleared, so
        // the new activity can only draw on a cache kept outside them.
        main.pause().stop().destroy();
        server.stop();
        first.applicationData.leaderBoards.clear();

        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(Arrays.asList("بیتا", "من"), names(globalList(main.get())));
        assertEquals(methods.ReplaceNumber("#2"), text(main.get().getWindow().getDecorView(), R.id.playerRank));
        // The server is restarted on the same port, so the server reference is live again.
        server = GameServer.start(8642);
    }

    @Test
    public void rowOpensCardThenProfileWithFollowersAndFriends() throws Exception {
        // a shown name of 50 letters or more picks one of the 25 circle colours
        String longName = "علی".repeat(17);
        // The name is "علی" repeated 17 times, 51 letters in all, which is over the 50-letter
        // mark.
        String aliToken = player("ali@x.ir", longName, 2, 90).getString("usertoken");
        player("bita@x.ir", "بیتا", 3, 40);
        String saraToken = player("sara@x.ir", "سارا", 4, 30).getString("usertoken");
        logIn("من", 60);
        // Ali follows Bita by email and Sara by token, and Sara follows Ali back.
        post(FOLLOWERS, "act=submit&ud=" + aliToken + "&value=bita@x.ir");
        post(FOLLOWERS, "act=submit&ud=" + aliToken + "&value=" + saraToken);
        post(FOLLOWERS, "act=submit&ud=" + saraToken + "&value=ali@x.ir");
        MainActivity activity = startMain();
        RecyclerView list = globalList(activity);
        waitUntil(() -> names(list).size() == 4);
        assertEquals(longName, names(list).get(0));

        // Tapping the top row opens the leaderBoardDialog card with that player's name and score.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        DialogFragment card = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("leaderBoardDialog");
        assertEquals(longName, text(card.getView(), R.id.leaderBoardName));
        assertEquals(methods.ReplaceNumber("90"), text(card.getView(), R.id.leaderBoardScore));

        card.getView().findViewById(R.id.profileBtn).performClick();
        // The profile appears only after the server answers, hence the polling.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("userProfileFragment") != null);
        idle();
        UserProfileFragment profile = (UserProfileFragment) activity.getSupportFragmentManager().findFragmentByTag("userProfileFragment");
        View view = profile.getView();
        assertEquals(longName, text(view, R.id.leaderBoardName));
        // Friends 2 come from Ali's two submits, and followers 1 from Sara's submit naming Ali.
        assertEquals(methods.ReplaceNumber("2"), text(view, R.id.friendsCount));
        assertEquals(methods.ReplaceNumber("1"), text(view, R.id.followersCount));
        // The card is dismissed once the profile opens.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("leaderBoardDialog"));

        IntroTest.layout(profile.pager);
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) profile.pager.getAdapter();
        // Each tab lists the profile's own player first: tab 1 holds both people Ali follows,
        // while tab 0 holds only Sara.
        assertEquals(Arrays.asList(longName, "بیتا", "سارا"), tabNames(tabs.getItem(1)));
        assertEquals(Arrays.asList(longName, "سارا"), tabNames(tabs.getItem(0)));
    }

    static List<String> tabNames(Fragment tab) {
        return names(tab.getView().findViewById(R.id.leaderBoardList));
    }

    @Test
    public void helpOpensWithItsPagesAndCloses() throws Exception {
        storePlayer("سارا", 2, null);
        MainActivity activity = startMain();
        activity.findViewById(R.id.helpBtn).performClick();
        idle();
        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("helpDialog");
        assertTrue(help.getDialog().isShowing());
        ViewPager pages = help.getView().findViewById(R.id.helpPager);
        // Help has three pages and starts on the first, which holds the finger view.
        assertEquals(3, pages.getAdapter().getCount());
        IntroTest.layout(pages);
        assertEquals(0, pages.getCurrentItem());
        assertTrue(pages.findViewById(R.id.fingerHolder) != null);

        // The close button removes the dialog from the fragment manager.
        help.getView().findViewById(R.id.closeBtn).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("helpDialog"));
    }
}
