package com.lorlatia.mathgame.Methods;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.widget.ImageView;

import com.lorlatia.mathgame.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens: Persian digits, dates, avatars, the app's files and bitmaps.
 */
public class Methods {

    private static final String PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹";

    /**
     * Shows the digits 0-9 as Persian digits and leaves every other character as it is.
     */
    public String ReplaceNumber(String text) {
        StringBuilder builder = new StringBuilder(text);
        for (int i = 0; i < builder.length(); i++) {
            char c = builder.charAt(i);
            if (c >= '0' && c <= '9')
                builder.setCharAt(i, PERSIAN_DIGITS.charAt(c - '0'));
        }
        return builder.toString();
    }

    public int DPtoPX(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Shows avatar avatarId. A copy kept as "image_<id>.ini" is shown when present; otherwise
     * image_0 shows while the image is fetched from the server, and the fetched image is kept.
     * Id 0 is the placeholder itself.
     */
    public void PopulateImage(final Context context, final int avatarId, final ImageView imageView) {
        if (avatarId == 0) {
            imageView.setImageResource(R.drawable.image_0);
            return;
        }
        final String fileName = "image_" + avatarId + ".ini";
        String saved = readFromFile(fileName, context);
        if (!saved.equals("")) {
            byte[] bytes = Base64.decode(saved, Base64.DEFAULT);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            return;
        }
        Picasso.with(context).load(context.getString(R.string.domain) + context.getString(R.string.avatar_url) + avatarId + ".png")
                .placeholder(R.drawable.image_0).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                if (imageView.getDrawable() instanceof BitmapDrawable)
                    writeToFile(fileName, BitmapToString(((BitmapDrawable) imageView.getDrawable()).getBitmap()), context);
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Reads a date written by calendarToString. The pattern is read the same way on any device
     * locale. An unreadable date gives the current time.
     */
    public Date StringDateToDate(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }
    }

    public String calendarToString(Calendar calendar, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    /**
     * The hour of the day as "HH:00", for example 17 gives "17:00".
     */
    public String GetTimeString(int hour) {
        return String.format(Locale.US, "%02d:00", hour);
    }

    public boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Writes data to a file in the app's own files folder. Errors are only logged.
     */
    public void writeToFile(String name, String data, Context context) {
        try {
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(data.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The content of a file in the app's files folder, or "" when it is missing or unreadable.
     */
    public String readFromFile(String name, Context context) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists())
            return "";
        try {
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void deleteFile(String name, Context context) {
        context.deleteFile(name);
    }

    /**
     * Draws one line of text in an asset font into a bitmap just large enough for it. size is in
     * sp. Notification layouts show these, since RemoteViews cannot take the app's font.
     */
    public Bitmap getFontBitmap(Context context, String text, int color, float size, String assetFont) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), assetFont));
        paint.setColor(color);
        paint.setTextSize(size * context.getResources().getDisplayMetrics().scaledDensity);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, metrics.descent - metrics.ascent);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    /**
     * The largest centred circle of the bitmap, transparent around it.
     */
    public Bitmap getCircleBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2, top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * A bitmap as Base64 PNG text, the form the avatar copies are kept in.
     */
    public String BitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
