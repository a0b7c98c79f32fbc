/*
 * Stand-in for the game's server, run on this machine (127.0.0.1, default port 8642, the app's
 * R.string.domain). All state is kept in memory and lost when it stops; every answer is computed
 * from the requests received. Plain JDK only (com.sun.net.httpserver, ImageIO), Java 8 source.
 * Run alone: java stubs/server/GameServer.java [port]; in-process: GameServer.start(port) / stop().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {

    private static final String BASE = "/app_upload/applications/";
    private static final Pattern IMAGE = Pattern.compile(BASE + "games/avatars/images/(\\d{1,6})\\.png");
    private static final int AVATARS = 16;

    /** One registered player. */
    private static class Player {
        String mail, password, usertoken, publictoken, name = "";
        int avatar = 1, experience, level = 1, high, round;

        int goal() {
            return 100 * level;
        }
    }

    private final List<Player> players = new ArrayList<Player>();   // registration order
    private final List<Player[]> follows = new ArrayList<Player[]>(); // {who, whom}, in adding order
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService pool;

    private GameServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "GameServer");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port). */
    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        GameServer s = start(port);
        System.out.println("Game server stand-in listening on http://127.0.0.1:" + s.server.getAddress().getPort() + "/");
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher image = IMAGE.matcher(path);
            if (image.matches()) {
                // Avatar images are not stored anywhere: each request draws a new circle whose
                // colour depends only on the id in the path, so any id of up to six digits gets a
                // picture.
                send(ex, 200, "image/png", avatarPng(Integer.parseInt(image.group(1))));
                return;
            }
            if (!path.endsWith("/"))
                path += "/";
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            p.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            String json;
            if (path.equals(BASE + "users/api/login/"))
                json = login(p);
            else if (path.equals(BASE + "userexperience/api/v2/"))
                json = "highscore".equals(p.get("call")) ? highscore(p) : experience(p);
            else if (path.equals(BASE + "games/API/followers/"))
                json = followers(p);
            else if (path.equals(BASE + "games/controls/mathgame/api/"))
                json = mathgame(p);
            else if (path.equals(BASE + "games/avatars/api/"))
                json = "{\"public\":\"" + avatarList() + "\",\"my\":\"\"}";
            else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Splits a form body on & and =; values the app did not URL-encode are kept as they are. */
    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<String, String>();
        if (body == null || body.isEmpty())
            return map;
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    // ---- endpoints ----

    private synchronized String login(Map<String, String> p) {
        String mail = value(p, "mail").trim(), password = value(p, "password");
        if (mail.isEmpty() || password.isEmpty())
            return ERROR;
        Player player = byMail(mail);
        // There is no separate sign-up here. A mail not seen before creates a new player with that
        // password and fresh tokens. A known mail is matched ignoring case, and then the password
        // must match.
        if (player == null) {
            player = new Player();
            player.mail = mail;
            player.password = password;
            player.usertoken = newToken();
            player.publictoken = newToken();
            players.add(player);
        } else if (!player.password.equals(password))
            return ERROR;
        return "{\"status\":\"ok\",\"mail\":" + quote(player.mail) + ",\"usertoken\":" + quote(player.usertoken)
                + ",\"publictoken\":" + quote(player.publictoken) + "}";
    }

    /** GetUserScore (name=<image>|<name>) or GetExperience (score, act); answers the experience record. */
    private synchronized String experience(Map<String, String> p) {
        String ud = value(p, "ud");
        Player player = byToken(ud);
        if (player == null)
            return ERROR;
        if (p.containsKey("name")) {
            String name = p.get("name");
            int bar = name.indexOf('|');
            if (bar >= 0) {
                Integer avatar = number(name.substring(0, bar));
                if (avatar != null)
                    player.avatar = avatar;
                name = name.substring(bar + 1);
            }
            player.name = name;
        } else if (p.containsKey("score")) {
            String score = p.get("score").trim();
            // A score that is present but blank always counts as a fixed 10 points and leaves high
            // unchanged.
            int points = 10; // an empty score: a finished exercise set
            if (!score.isEmpty()) {
                Integer n = number(score);
                if (n == null)
                    return ERROR;
                points = Math.max(0, n);
                player.high = Math.max(player.high, points);
            }
            player.experience += points;
            while (player.experience >= player.goal()) {
                player.experience -= player.goal();
                player.level++;
            }
        }
        return "{\"user\":" + quote(ud) + ",\"level\":" + player.level + ",\"score\":" + player.experience
                + ",\"goal\":" + player.goal() + ",\"high\":" + player.high + "}";
    }

    /** Top list (limit) or the given players (users=t1,t2), best high first; rank of ud in that order. */
    private synchronized String highscore(Map<String, String> p) {
        String ud = value(p, "ud");
        List<Player> list = new ArrayList<Player>();
        if (p.containsKey("users")) {
            Set<Player> chosen = new LinkedHashSet<Player>();
            for (String token : p.get("users").split(",")) {
                Player player = byToken(token.trim());
                if (player != null)
                    chosen.add(player);
            }
            for (Player player : players) // registration order, so ties keep it
                if (chosen.contains(player))
                    list.add(player);
        } else
            list.addAll(players);
        Collections.sort(list, new Comparator<Player>() { // stable
            public int compare(Player a, Player b) {
                return b.high - a.high;
            }
        });
        Player me = byToken(ud);
        int rank = me == null ? 0 : list.indexOf(me) + 1;
        Integer limit = number(value(p, "limit"));
        if (limit != null && limit >= 0 && limit < list.size())
            list = list.subList(0, limit);
        StringBuilder rows = new StringBuilder();
        for (Player player : list) {
            if (rows.length() > 0)
                rows.append(',');
            String name = player.name.isEmpty() ? "" : player.avatar + "|" + player.name;
            rows.append("{\"token\":").append(quote(player.usertoken)).append(",\"name\":").append(quote(name))
                    .append(",\"level\":").append(player.level).append(",\"score\":").append(player.experience)
                    .append(",\"high\":").append(player.high).append('}');
        }
        return "{\"highscore\":[" + rows + "],\"rank\":" + rank + ",\"user\":" + quote(ud) + "}";
    }

    /** Friends (whom ud added) and followers (who added ud); act=submit adds value, act=remove drops token. */
    private synchronized String followers(Map<String, String> p) {
        Player me = byToken(value(p, "ud"));
        if (me == null)
            return ERROR;
        String act = value(p, "act"), status = "ok";
        if (act.equals("submit")) {
            String value = value(p, "value").trim();
            Player other = byToken(value);
            if (other == null)
                other = byMail(value);
            if (other == null || other == me)
                return ERROR;
            if (followIndex(me, other) < 0)
                follows.add(new Player[]{me, other});
            status = "added";
        } else if (act.equals("remove")) {
            Player other = byToken(value(p, "token").trim());
            int i = other == null ? -1 : followIndex(me, other);
            if (i >= 0)
                follows.remove(i);
            status = "removed";
        }
        StringBuilder friends = new StringBuilder(), followers = new StringBuilder();
        for (Player[] follow : follows) {
            if (follow[0] == me)
                appendFriend(friends, follow[1]);
            if (follow[1] == me)
                appendFriend(followers, follow[0]);
        }
        return "{\"status\":\"" + status + "\",\"friends\":[" + friends + "],\"followers\":[" + followers + "]}";
    }

    /** The game's own profile record: ud reads it, act=submit stores name/avatar and raises high/round. */
    private synchronized String mathgame(Map<String, String> p) {
        Player player = byToken(value(p, "ud"));
        if (player == null)
            return ERROR;
        if (value(p, "act").equals("submit")) {
            if (!value(p, "name").isEmpty())
                player.name = value(p, "name");
            Integer avatar = number(value(p, "avatar")), score = number(value(p, "score")), round = number(value(p, "round"));
            if (avatar != null)
                player.avatar = avatar;
            if (score != null)
                player.high = Math.max(player.high, score);
            if (round != null)
                player.round = Math.max(player.round, round);
        }
        return "{\"name\":" + quote(player.name) + ",\"avatar\":" + player.avatar + ",\"highscore\":" + player.high
                + ",\"round\":" + player.round + "}";
    }

    // ---- helpers ----

    private static final String ERROR = "{\"status\":\"error\"}";

    /** A player by user token or public token; null when unknown or empty. */
    private Player byToken(String token) {
        if (token == null || token.isEmpty())
            return null;
        for (Player player : players)
            if (token.equals(player.usertoken) || token.equals(player.publictoken))
                return player;
        return null;
    }

    private Player byMail(String mail) {
        for (Player player : players)
            if (player.mail.equalsIgnoreCase(mail.trim()))
                return player;
        return null;
    }

    private int followIndex(Player who, Player whom) {
        for (int i = 0; i < follows.size(); i++)
            if (follows.get(i)[0] == who && follows.get(i)[1] == whom)
                return i;
        return -1;
    }

    private static void appendFriend(StringBuilder list, Player player) {
        if (list.length() > 0)
            list.append(',');
        list.append("{\"token\":").append(quote(player.usertoken)).append(",\"user\":").append(quote(player.mail)).append('}');
    }

    private String newToken() {
        while (true) {
            StringBuilder token = new StringBuilder();
            for (int i = 0; i < 16; i++)
                token.append(String.format("%02x", random.nextInt(256)));
            if (byToken(token.toString()) == null)
                return token.toString();
        }
    }

    private static String value(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static Integer number(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A JSON string literal. */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                b.append('\\').append(c);
            else if (c < 0x20)
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else
                b.append(c);
        }
        return b.append('"').toString();
    }

    private static String avatarList() {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= AVATARS; i++)
            b.append(i == 1 ? "" : ",").append(i);
        return b.toString();
    }

    /** A 96x96 PNG: one solid circle on a transparent background, its hue taken from the id. */
    private static byte[] avatarPng(int id) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((id * 0.618034f) % 1f, 0.65f, 0.9f));
        g.fillOval(4, 4, 88, 88);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
