/*
 * Renders an activity's whole window to a PNG file and counts its colours, so a caller can tell a
 * blank capture from a drawn screen.
 */
package com.lorlatia.mathgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Draws an activity's decor view into a Bitmap and writes it as PNG. */
final class Screenshots {
    private Screenshots() {}

    /** Returns the number of distinct colours in the picture (1 means blank). */
    static int capture(Activity activity, File png) throws IOException {
        // Runs pending main-looper work first, so layout and drawing are current.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor; createBitmap throws when either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates any missing folders for the file.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Set<Integer> colours = new HashSet<>();
        // Samples every second pixel in each direction, a quarter of all pixels, so the count can
        // miss colours.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                colours.add(bitmap.getPixel(x, y));
            }
        }
        return colours.size();
    }
}
