package com.lorlatia.mathgame;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorlatia.mathgame.Database.DataBaseHelper;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.GameServer;

/**
 * The tests' helper: a fresh server stand-in per test on the app's domain, waiting for replies
 * on the paused main looper, and the static state that one JVM keeps between tests cleared.
 */
public abstract class AppTest {
    static final String DOMAIN = "http://127.0.0.1:8642/";
    static final String EXPERIENCE = "app_upload/applications/userexperience/api/v2/";
    GameServer server;
    ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start(8642);
    }

    @After
    public void clearStatics() throws Exception {
        server.stop();
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Field depth = MainActivity.class.getDeclaredField("sessionDepth");
        depth.setAccessible(true);
        depth.setInt(null, 0);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for at most 15 s.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            Thread.sleep(20);
        }
    }

    /**
     * A request straight to the server stand-in, as another player's device would send it.
     */
    static String post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(DOMAIN + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Registers another player with a name, avatar and best round; returns its sign-in reply.
     */
    static JSONObject player(String mail, String name, int avatar, int high) throws Exception {
        JSONObject login = new JSONObject(post("app_upload/applications/users/api/login/", "mail=" + mail + "&password=pw"));
        String ud = login.getString("usertoken");
        post(EXPERIENCE, "ud=" + ud + "&token=mathgame&name=" + avatar + "|" + name);
        post(EXPERIENCE, "ud=" + ud + "&token=mathgame&score=" + high + "&act=game");
        return login;
    }

    /**
     * Stores a player on this device as the intro does, logged in with the given sign-in reply
     * as LoginActivity does (null for a logged-out player).
     */
    static void storePlayer(String name, int image, JSONObject login) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("USER_NAME", name).putInt("USER_IMAGE", image)
                .putString("USER_TOKEN", login == null ? "" : login.getString("usertoken")).commit();
        if (login != null) {
            DataBaseHelper helper = new DataBaseHelper(app());
            helper.insertUser(login.getString("mail"), login.getString("usertoken"), login.getString("publictoken"));
            helper.closeDatabase();
        }
    }

    /**
     * Starts home and waits until the first round of replies has been applied.
     */
    MainActivity startMain() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = main.get();
        if (activity.applicationData.user != null)
            waitUntil(() -> activity.applicationData.userScore != null && !activity.applicationData.leaderBoards.isEmpty());
        return activity;
    }
}
