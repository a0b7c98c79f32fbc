package com.lorlatia.mathgame;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlatia.mathgame.Database.DataBaseHelper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A timed round, an exercise set and back navigation, played through the real buttons
 * of MainActivity and its fragments against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest extends AppTest {

    /**
     * Formats n through the same Methods.ReplaceNumber the app uses, so expected texts compare
     * equal to the digits shown on screen.
     */
    static String fa(int n) {
        return new com.lorlatia.mathgame.Methods.Methods().ReplaceNumber(String.valueOf(n));
    }

    static void idleFor(long millis) {
        // The main looper is paused, so delayed posts run only when the test moves its clock; this
        // advances by millis and runs everything that falls due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Yields null when no fragment with that tag is added, which the back-navigation tests assert
     * on.
     */
    static Fragment fragment(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static View view(Fragment fragment, int id) {
        // getView() is null until the fragment's view exists, so callers read views only after
        // idling.
        return fragment.getView().findViewById(id);
    }

    static String text(Fragment fragment, int id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shown question in Latin digits, split into {a, op, b, "=", c}. */
    static String[] question(Fragment fragment) {
        StringBuilder latin = new StringBuilder();
        // Maps the Extended Arabic-Indic digits ۰ to ۹ onto 0 to 9 by their offset from ۰; for
        // example '۷' minus '۰' is 7, giving '7'. Spaces and operators pass through unchanged.
        for (char c : text(fragment, R.id.questionText).toCharArray())
            latin.append(c >= '۰' && c <= '۹' ? (char) ('0' + (c - '۰')) : c);
        // The question is space-separated, so a shown "12 × 3 = 36" splits into five tokens;
        // answer() relies on those positions.
        return latin.toString().split(" ");
    }

    /** Taps the button that answers the shown question correctly or wrongly. */
    static void answer(Fragment fragment, boolean correctly) {
        String[] q = question(fragment);
        // A token that is not a plain integer throws NumberFormatException and fails the test.
        int a = Integer.parseInt(q[0]), b = Integer.parseInt(q[2]), c = Integer.parseInt(q[4]);
        boolean right;
        // The cases are the Unicode minus sign, multiplication sign and division sign rather than
        // ASCII -, * and /; any other operator fails the test.
        switch (q[1]) {
            case "+": right = a + b == c; break;
            // Each subtraction answered is also checked not to go below zero, and each division to
            // be exact, so the integer / below loses nothing.
            case "−": assertTrue("negative " + a + "-" + b, a >= b); right = a - b == c; break;
            case "×": right = a * b == c; break;
            case "÷": assertTrue("uneven " + a + "/" + b, b != 0 && a % b == 0); right = a / b == c; break;
            default: throw new AssertionError("operator " + q[1]);
        }
        // Taps rightBtn when the claim's truth matches the wanted outcome. For example, "2 + 2 =
        // 5" answered correctly taps wrongBtn, and answered wrongly taps rightBtn.
        view(fragment, right == correctly ? R.id.rightBtn : R.id.wrongBtn).performClick();
    }

    static int mouth(Fragment game) {
        // Gives the resource id the mouth drawable was created from, so it can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) view(game, R.id.playerImageMouth)).getDrawable()).getCreatedFromResId();
    }

    static Fragment startGame(MainActivity activity) {
        // The test waits 1500 ms after the tap before looking up the game fragment by its tag.
        activity.findViewById(R.id.newGameBtn).performClick();
        idleFor(1500);
        return fragment(activity, "gameFragment");
    }

    static JSONObject record(String ud) throws Exception {
        return new JSONObject(post(EXPERIENCE, "ud=" + ud + "&token=mathgame"));
    }

    @Test
    public void roundIsSavedRaisedShownAndReportedThenALowerOneIsNoRecord() throws Exception {
        // The login reply carries the usertoken used later to read this player's record on the
        // server.
        JSONObject login = player("ali@x.ir", "Ali", 2, 3);
        storePlayer("Ali", 2, login);
        MainActivity activity = startMain();
        Fragment game = startGame(activity);
        for (int i = 0; i < 30; i++)
            answer(game, true);
        // Thirty right answers in a row show mouth m4, and a single wrong answer then drops it to
        // m3.
        assertEquals(R.drawable.m4, mouth(game));
        answer(game, false);
        assertEquals(R.drawable.m3, mouth(game));
        // The wrong answer leaves the score at 30 and counts as one mistake.
        assertEquals(fa(30), text(game, R.id.scoreText));
        assertEquals(fa(1), text(game, R.id.mistakeText));

        // Advancing past the round's end saves it, so exactly one game row exists afterwards.
        idleFor(61000);
        List<Classes.Game> games = new DataBaseHelper(app()).getGames();
        assertEquals(1, games.size());
        assertEquals(30, games.get(0).getScore());
        assertEquals(1, games.get(0).getMistakes());
        // The first round counts as a record (1), and it raises HIGH_SCORE to 30.
        assertEquals(1, games.get(0).getRecord());
        // The date is stored as two digits, two digits, a four-digit year, then a 12-hour time
        // with AM or PM.
        assertTrue(games.get(0).getDate(), games.get(0).getDate().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d (AM|PM)"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertEquals(30, prefs.getInt("HIGH_SCORE", 0));
        assertEquals(1, prefs.getInt("GAME_COUNT", 0));
        assertEquals(fa(30), text(activity, R.id.playerHighScore));
        assertEquals(fa(1), text(activity, R.id.playerGameCount));
        assertEquals(View.VISIBLE, view(game, R.id.resultHolder).getVisibility());
        assertEquals(fa(30), text(game, R.id.resultScore));

        // The report reaches the server asynchronously; once it lands, the server keeps the
        // accumulated score of 33 apart from the best round of 30.
        waitUntil(() -> activity.applicationData.userScore.getScore() == 33);
        JSONObject onServer = record(login.getString("usertoken"));
        assertEquals(33, onServer.getInt("score"));
        assertEquals(30, onServer.getInt("high"));

        // againBtn restarts the round in the same fragment, and one right answer scores 1.
        view(game, R.id.againBtn).performClick();
        answer(game, true);
        idleFor(61000);
        games = new DataBaseHelper(app()).getGames();
        assertEquals(2, games.size());
        assertEquals(1, games.get(1).getScore());
        // Games come back oldest first, so index 1 is the new round; 1 is below 30, so it is no
        // record and HIGH_SCORE stays 30.
        assertEquals(0, games.get(1).getRecord());
        assertEquals(30, prefs.getInt("HIGH_SCORE", 0));
        assertEquals(fa(30), text(activity, R.id.playerHighScore));
        // A round that sets no record still raises the game count to 2.
        assertEquals(fa(2), text(activity, R.id.playerGameCount));
    }

    @Test
    public void level3Mode1PractisesOneDigitMultiplicationsTalliesTenAndBacksOutThroughTheAd() throws Exception {
        JSONObject login = player("sara@x.ir", "Sara", 1, 0);
        storePlayer("Sara", 1, login);
        MainActivity activity = startMain();
        // Level 3 and then mode 1 open the exercise, which is read 1500 ms later.
        activity.findViewById(R.id.exerciseBtn).performClick();
        view(fragment(activity, "chooseExerciseFragment"), R.id.level3Btn).performClick();
        view(fragment(activity, "chooseModeFragment"), R.id.level1Btn).performClick();
        idleFor(1500);
        Fragment exercise = fragment(activity, "exerciseFragment");
        for (int i = 0; i < 10; i++) {
            String[] q = question(exercise);
            // Each question in this level and mode must be one digit times one digit.
            assertTrue(String.join(" ", q), q[0].matches("\\d") && q[1].equals("×") && q[2].matches("\\d"));
            // Before the tenth answer the tallies read 7 right and 2 wrong: answers 0 to 6 were
            // right and answers 7 and 8 wrong.
            if (i == 9)
                assertEquals(fa(7) + fa(2), text(exercise, R.id.rightCount) + text(exercise, R.id.wrongCount));
            // The first seven answers are right and the last three wrong, giving the 7 and 3 in
            // the result.
            answer(exercise, i < 7);
        }
        view(exercise, R.id.rightBtn).performClick(); // the set is over: ignored
        assertEquals(View.VISIBLE, view(exercise, R.id.resultHolder).getVisibility());
        assertEquals(fa(7), text(exercise, R.id.resultRight));
        assertEquals(fa(3), text(exercise, R.id.resultWrong));
        // The set is reported with an empty score: experience, not the high score.
        waitUntil(() -> activity.applicationData.userScore.getScore() == 10);
        assertEquals(0, record(login.getString("usertoken")).getInt("high"));

        // Back from the exercise shows the ad dialog; its close button is tapped only after 3
        // seconds, since an earlier tap leaves the ad up.
        activity.onBackPressed();
        idle();
        idleFor(3000);
        view(fragment(activity, "adDialog"), R.id.closeBtn).performClick();
        idle();
        // Closing the ad pops the exercise and shows the mode chooser again.
        assertNull(fragment(activity, "exerciseFragment"));
        assertTrue(fragment(activity, "chooseModeFragment").isVisible());
    }

    @Test
    public void backBeforeTheChosenModeOpensLeavesNoExerciseAndASecondTapOpensNoSecond() throws Exception {
        // A stored player with no login reply is enough for exercises and games.
        storePlayer("Sara", 1, null);
        MainActivity activity = startMain();
        activity.findViewById(R.id.exerciseBtn).performClick();
        view(fragment(activity, "chooseExerciseFragment"), R.id.level1Btn).performClick();
        view(fragment(activity, "chooseModeFragment"), R.id.level2Btn).performClick();
        // Back is pressed before the 1500 ms pass, so the pending exercise never opens and the
        // exercise chooser shows again.
        activity.onBackPressed();
        idleFor(1500);
        assertNull(fragment(activity, "exerciseFragment"));
        assertTrue(fragment(activity, "chooseExerciseFragment").isVisible());

        view(fragment(activity, "chooseExerciseFragment"), R.id.level1Btn).performClick();
        Fragment modes = fragment(activity, "chooseModeFragment");
        // Two mode taps in a row open only the first one, mode 2.
        view(modes, R.id.level2Btn).performClick();
        view(modes, R.id.level3Btn).performClick();
        idleFor(1500);
        // The button tapped first ends fully opaque again.
        assertEquals(1f, view(modes, R.id.level2Btn).getAlpha(), 0);
        // Three entries means a single exercise sits above the two choosers, so the second tap
        // pushed nothing.
        assertEquals(3, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The opened exercise carries mode 2, the first tap, not 3.
        assertEquals(2, fragment(activity, "exerciseFragment").getArguments().getInt("mode"));
    }

    @Test
    public void backFromAGameShowsTheAdThatClosesAfterThreeSecondsHomeWithTheRoundReset() throws Exception {
        storePlayer("Sara", 1, null);
        MainActivity activity = startMain();
        Fragment game = startGame(activity);
        answer(game, true);
        activity.onBackPressed();
        idle();
        Fragment ad = fragment(activity, "adDialog");
        // A close tap right away is ignored: the ad stays added and the container stays visible.
        view(ad, R.id.closeBtn).performClick();
        idle();
        assertTrue(ad.isAdded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragmentContainer).getVisibility());

        // After 3 seconds the close tap removes the ad and hides the container.
        idleFor(3000);
        view(ad, R.id.closeBtn).performClick();
        idle();
        assertNull(fragment(activity, "adDialog"));
        assertEquals(View.GONE, activity.findViewById(R.id.fragmentContainer).getVisibility());
        // Leaving resets the round: the score reads 0, and even after the round's time no game is
        // saved, no result shows and the count stays 0.
        assertEquals(fa(0), text(game, R.id.scoreText));
        idleFor(61000);
        assertTrue(new DataBaseHelper(app()).getGames().isEmpty());
        assertEquals(View.GONE, view(game, R.id.resultHolder).getVisibility());
        assertEquals(fa(0), text(activity, R.id.playerGameCount));
    }

    @Test
    public void backFromProfileGoesHomeAndOnlyTwoBacksWithinFiveSecondsExit() throws Exception {
        storePlayer("Sara", 1, null);
        MainActivity activity = startMain();
        // Profile opens from the header image, and back from it goes home without an ad.
        activity.profileImage.performClick();
        idle();
        assertTrue(fragment(activity, "profileFragment").isVisible());
        activity.onBackPressed();
        idle();
        assertNull(fragment(activity, "adDialog"));
        assertEquals(View.GONE, activity.findViewById(R.id.fragmentContainer).getVisibility());

        // The first back at home only shows the exit toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        // After 5.1 seconds the earlier press has lapsed, so this back only starts a new window,
        // and the next press within it finishes the activity.
        idleFor(5100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
