package com.lorlatia.mathgame;

/**
 * The app's data records. They are non-static inner classes, so callers make them through an
 * instance: classes.new Score(...).
 */
public class Classes {

    /**
     * The player's experience reply: score is the experience toward goal, high the best round.
     */
    public class Score {
        String user;
        int level, score, goal, high;

        public Score(String user, int level, int score, int goal, int high) {
            this.user = user;
            this.level = level;
            this.score = score;
            this.goal = goal;
            this.high = high;
        }

        public int getLevel() {
            return level;
        }

        public int getScore() {
            return score;
        }

        public int getGoal() {
            return goal;
        }
    }

    /**
     * One leaderboard row. name has the "<image>|<name>" form. The natural order puts the highest
     * high score first.
     */
    public class LeaderBoard implements Comparable<LeaderBoard> {
        String token, name;
        int level, score, high;
        boolean added;

        public LeaderBoard(String token, String name, int level, int score, int high, boolean added) {
            this.token = token;
            this.name = name;
            this.level = level;
            this.score = score;
            this.high = high;
            this.added = added;
        }

        public String getToken() {
            return token;
        }

        public String getName() {
            return name;
        }

        public int getLevel() {
            return level;
        }

        public int getHigh() {
            return high;
        }

        public boolean isAdded() {
            return added;
        }

        @Override
        public int compareTo(LeaderBoard other) {
            return Integer.compare(other.high, high);
        }
    }

    public class Friend {
        String token, user;

        public Friend(String token, String user) {
            this.token = token;
            this.user = user;
        }
    }

    /**
     * The logged-in user as stored in the database.
     */
    public class User {
        String usermail, usertoken, publictoken;

        public User(String usermail, String usertoken, String publictoken) {
            this.usermail = usermail;
            this.usertoken = usertoken;
            this.publictoken = publictoken;
        }

        public String getUsermail() {
            return usermail;
        }

        public String getUsertoken() {
            return usertoken;
        }

        public String getPublictoken() {
            return publictoken;
        }
    }

    /**
     * A saved round. date has the form "MM/dd/yyyy HH:mm:ss a"; record is 1 when the round beat
     * the high score.
     */
    public class Game {
        int score, mistakes, record;
        String date;

        public Game(int score, int mistakes, String date, int record) {
            this.score = score;
            this.mistakes = mistakes;
            this.date = date;
            this.record = record;
        }

        public int getScore() {
            return score;
        }

        public int getMistakes() {
            return mistakes;
        }

        public String getDate() {
            return date;
        }

        public int getRecord() {
            return record;
        }
    }

    /**
     * A drawer menu row: its title, the string id of its icon and the id MainMenuClick switches on.
     */
    public class PanelItem {
        String title;
        int iconStringId, id;

        public PanelItem(String title, int iconStringId, int id) {
            this.title = title;
            this.iconStringId = iconStringId;
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public int getIconStringId() {
            return iconStringId;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * A row of a ListPopupWindow menu.
     */
    public class OptionItem {
        String title;
        int id;

        public OptionItem(String title, int id) {
            this.title = title;
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getID() {
            return id;
        }
    }
}
