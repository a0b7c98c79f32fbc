/*
 * Checks values derived from stored data: profile statistics computed from games inserted through
 * DataBaseHelper, the order of a friend leaderboard parsed from JSON, the date round trip of
 * Methods under a non-US default locale, and database rows surviving a new helper. Screen text is
 * compared through ReplaceNumber, since the profile shows Persian digits.
 */
package com.lorlatia.mathgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.lorlatia.mathgame.Database.DataBaseHelper;
import com.lorlatia.mathgame.Methods.Methods;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Own statistics, the leaderboard order, dates and the database.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest extends AppTest {
    Methods methods = new Methods();

    String shown(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void profileStatisticsComeFromSavedGames() throws Exception {
        storePlayer("سارا", 1, null);
        DataBaseHelper helper = new DataBaseHelper(app());
        // With first arguments 10, 6, 8 and second arguments 2, 0, 4, the expected averages are
        // (10+6+8)/3 = 8 and (2+0+4)/3 = 2. Two of the three dates fall in hour 20, matching the
        // best time 20:00, and two games have last argument 1, matching the count 2.
        helper.insertGame(10, 2, "03/01/2026 20:15:00 PM", 1);
        helper.insertGame(6, 0, "03/02/2026 09:00:00 AM", 0);
        helper.insertGame(8, 4, "03/03/2026 20:40:00 PM", 1);
        helper.closeDatabase();
        MainActivity activity = startMain();
        activity.OpenProfileFragment();
        Fragment profile = activity.getSupportFragmentManager().findFragmentByTag("profileFragment");
        assertEquals(methods.ReplaceNumber("2"), shown(profile, R.id.recordGameCount));
        assertEquals(methods.ReplaceNumber("8"), shown(profile, R.id.scoreAverage));
        assertEquals(methods.ReplaceNumber("2"), shown(profile, R.id.mistakeAverage));
        assertEquals(methods.ReplaceNumber("20:00"), shown(profile, R.id.bestTimeValue));
    }

    @Test
    public void profileWithoutGamesHasNoData() throws Exception {
        storePlayer("سارا", 1, null);
        MainActivity activity = startMain();
        activity.OpenProfileFragment();
        Fragment profile = activity.getSupportFragmentManager().findFragmentByTag("profileFragment");
        // With no games the best time falls back to the no_data text and the score average is 0.
        assertEquals(app().getString(R.string.no_data), shown(profile, R.id.bestTimeValue));
        assertEquals(methods.ReplaceNumber("0"), shown(profile, R.id.scoreAverage));
    }

    @Test
    public void friendListIsSortedHighestFirstAndItsLeaderKept() throws Exception {
        storePlayer("سارا", 1, null);
        MainActivity activity = startMain();
        // Entry c has no high. The expected order b (30), a (5), c puts it after every entry that
        // has one.
        activity.UpdateFriendLeaderBoard("{\"highscore\":[{\"token\":\"a\",\"name\":\"1|A\",\"level\":1,\"score\":0,\"high\":5},"
                + "{\"token\":\"b\",\"name\":\"2|B\",\"level\":1,\"score\":0,\"high\":30},"
                + "{\"token\":\"c\",\"name\":\"3|C\",\"level\":1,\"score\":0}]}");
        assertEquals("b", activity.applicationData.friendLeaderboards.get(0).getToken());
        assertEquals("a", activity.applicationData.friendLeaderboards.get(1).getToken());
        assertEquals("c", activity.applicationData.friendLeaderboards.get(2).getToken());
        // The top entry's token and high are kept in preferences after sorting.
        assertEquals("b", PreferenceManager.getDefaultSharedPreferences(app()).getString("LAST_FRIEND_TOKEN", ""));
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(app()).getInt("LAST_FRIEND_SCORE", 0));
    }

    @Test
    public void datesReadBackUnderAnyLocale() {
        Locale before = Locale.getDefault();
        try {
            // Under a Persian default the digits and AM/PM text would change, but the helpers
            // format and parse with Locale.US, so the written text stays ASCII.
            Locale.setDefault(new Locale("fa", "IR"));
            Calendar calendar = Calendar.getInstance();
            calendar.set(2026, Calendar.MARCH, 1, 20, 15, 7);
            // The pattern has no milliseconds, so they are zeroed for the parsed Date to equal the
            // original.
            calendar.set(Calendar.MILLISECOND, 0);
            String written = methods.calendarToString(calendar, "MM/dd/yyyy HH:mm:ss a");
            assertEquals("03/01/2026 20:15:07 PM", written);
            assertEquals(calendar.getTime(), methods.StringDateToDate(written, "MM/dd/yyyy HH:mm:ss a"));
            // Parsing again under a US default shows the same text reads back alike whatever the
            // device locale.
            Locale.setDefault(Locale.US);
            assertEquals(calendar.getTime(), methods.StringDateToDate(written, "MM/dd/yyyy HH:mm:ss a"));
        } finally {
            // Restores the default so later tests in the same JVM are unaffected.
            Locale.setDefault(before);
        }
    }

    @Test
    public void databaseKeepsUserAndGamesUntilDeleted() throws Exception {
        DataBaseHelper helper = new DataBaseHelper(app());
        assertNull(helper.getUser());
        helper.insertUser("me@x.ir", "ut", "pt");
        helper.insertGame(7, 1, "03/01/2026 20:15:00 PM", 1);
        // A new helper after closing shows the rows were kept in the database, not only in the
        // first helper.
        helper.closeDatabase();
        DataBaseHelper again = new DataBaseHelper(app());
        assertEquals("ut", again.getUser().getUsertoken());
        assertEquals("pt", again.getUser().getPublictoken());
        assertEquals(1, again.getGamesCount());
        assertEquals(7, again.getGames().get(0).getScore());
        again.deleteUser();
        again.deleteGames();
        assertNull(again.getUser());
        assertEquals(0, again.getGamesCount());
    }
}
