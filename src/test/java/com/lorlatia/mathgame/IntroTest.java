/*
 * Walks IntroActivity's pager by clicking its buttons: welcome, name entry with validation, avatar
 * choice, then finish. It then checks the stored preferences, the started MainActivity intent and
 * the home header. page() finds a page's view by its fragment class. layout() gives lists a size
 * so their rows are bound, and shows() compares a displayed bitmap with the cached avatar file.
 */
package com.lorlatia.mathgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlatia.mathgame.Fragments.IntroFirstFragment;
import com.lorlatia.mathgame.Fragments.IntroSecondFragment;
import com.lorlatia.mathgame.Fragments.IntroThirdFragment;
import com.lorlatia.mathgame.Methods.Methods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The intro: welcome, name (empty or only "|" refused), avatar, then home showing them.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroTest extends AppTest {

    static View page(IntroActivity intro, Class<? extends Fragment> type) {
        for (Fragment f : intro.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f.getView();
        // Fails when the pager has not created that page yet.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idles so work posted by the click, such as a page change, runs before the test checks.
        idle();
    }

    static void layout(View view) {
        // A fixed 480 by 4000 exact size, tall enough for every row to be bound; HomeTest uses
        // this too.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    @Test
    public void nameAndAvatarReachHomeShowingThem() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        idle();
        click(page(intro, IntroFirstFragment.class), R.id.nextBtn);
        assertEquals(1, intro.viewPager.getCurrentItem());

        View namePage = page(intro, IntroSecondFragment.class);
        TextView nameValue = namePage.findViewById(R.id.nameValue);
        // An empty name and " | " are both refused, so the pager stays on page 1.
        for (String refused : new String[]{"", " | "}) {
            nameValue.setText(refused);
            click(namePage, R.id.startBtn);
            assertEquals("refused: '" + refused + "'", 1, intro.viewPager.getCurrentItem());
        }
        // " سارا|نو " is stored as "سارا نو": the outer spaces are trimmed and the "|" becomes a
        // space.
        nameValue.setText(" سارا|نو ");
        click(namePage, R.id.startBtn);
        assertEquals(2, intro.viewPager.getCurrentItem());

        View avatarPage = page(intro, IntroThirdFragment.class);
        RecyclerView avatars = avatarPage.findViewById(R.id.avatarList);
        layout(avatars);
        assertEquals(16, avatars.getAdapter().getItemCount());
        // Position 2 is saved as USER_IMAGE 3, so stored ids are one above list positions.
        avatars.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        click(avatarPage, R.id.finishBtn);

        assertEquals("سارا نو", prefs().getString("USER_NAME", null));
        assertEquals(3, prefs().getInt("USER_IMAGE", 0));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Finishing starts MainActivity and closes the intro.
        assertTrue(intro.isFinishing());

        // Home is built from the started intent, and the avatar is polled because it is fetched
        // first.
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity home = main.get();
        assertEquals("سارا نو", ((TextView) home.findViewById(R.id.playerName)).getText().toString());
        ImageView playerImage = home.findViewById(R.id.playerImage);
        waitUntil(() -> shows(playerImage, 3));
    }

    /** True when the view shows the avatar kept as image_<id>.ini (fetched from the stand-in). */
    static boolean shows(ImageView view, int id) {
        String saved = new Methods().readFromFile("image_" + id + ".ini", app());
        // Gives false while nothing is saved yet or the view does not yet show a bitmap.
        if (saved.equals("") || !(view.getDrawable() instanceof BitmapDrawable))
            return false;
        byte[] bytes = Base64.decode(saved, Base64.DEFAULT);
        Bitmap expected = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Compares only the width and the centre pixel, not the whole picture.
        int x = shown.getWidth() / 2, y = shown.getHeight() / 2;
        return shown.getWidth() == expected.getWidth() && shown.getPixel(x, y) == expected.getPixel(x, y);
    }

    @Test
    public void finishWithoutNameGoesBackToNamePage() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Jumps to the avatar page without entering a name.
        intro.viewPager.setCurrentItem(2, false);
        idle();
        click(page(intro, IntroThirdFragment.class), R.id.finishBtn);

        // Finish with no name goes back to the name page, starts nothing and stores no name.
        assertEquals(1, intro.viewPager.getCurrentItem());
        assertFalse(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertFalse(prefs().contains("USER_NAME"));
    }
}
