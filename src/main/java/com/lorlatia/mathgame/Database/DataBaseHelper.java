/*
 * Opens the app's SQLite file at version 1. When the file is first created, each statement of the
 * schema asset read in the constructor is run. The user table holds at most one row: insertUser
 * clears it before inserting, and getUser reads one row. Games are appended with insertGame, then
 * read back sorted by id, counted, or all deleted. Each accessor goes through getWritableDatabase,
 * so the first call creates the file when it is missing.
 */
package com.lorlatia.mathgame.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorlatia.mathgame.Classes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database: the logged-in user and the played games. The schema ships in the
 * assets as mathgame.sql, so making a helper reads it and may throw IOException.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "mathgame.db";
    private static final String SCHEMA = "mathgame.sql";
    /**
     * Whole text of the schema asset, kept until onCreate runs it.
     */
    private String schema;
    private Classes classes = new Classes();

    public DataBaseHelper(Context context) throws IOException {
        super(context, DB_NAME, null, 1);
        InputStream in = context.getAssets().open(SCHEMA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        // Copies the asset in 1 KB chunks until read returns -1. The bytes are decoded as UTF-8 in
        // one go, so a multi-byte character split across two chunks stays whole.
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
        in.close();
        schema = out.toString("UTF-8");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // execSQL runs one statement, so the text is split on semicolons. The empty piece after
        // the last semicolon, and any blank ones, are skipped.
        for (String statement : schema.split(";")) {
            if (!statement.trim().equals(""))
                db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void opendatabase() {
        // Opening for writing creates or opens the file, and runs onCreate the first time.
        getWritableDatabase();
    }

    public void closeDatabase() {
        close();
    }

    /**
     * The stored user, or null when nobody is logged in.
     */
    public Classes.User getUser() {
        // LIMIT 1 returns the single stored row. On an empty table moveToFirst is false and user
        // stays null.
        Cursor cursor = getWritableDatabase().rawQuery("SELECT usermail, usertoken, publictoken FROM user LIMIT 1", null);
        Classes.User user = null;
        if (cursor.moveToFirst())
            user = classes.new User(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        cursor.close();
        return user;
    }

    /**
     * Stores the logged-in user in place of any earlier one.
     */
    public void insertUser(String usermail, String usertoken, String publictoken) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first keeps at most one user row, so getUser always reads the latest login.
        db.delete("user", null, null);
        ContentValues values = new ContentValues();
        values.put("usermail", usermail);
        values.put("usertoken", usertoken);
        values.put("publictoken", publictoken);
        db.insert("user", null, values);
    }

    public void deleteUser() {
        getWritableDatabase().delete("user", null, null);
    }

    /**
     * The played games, oldest first.
     */
    public List<Classes.Game> getGames() {
        Cursor cursor = getWritableDatabase().rawQuery("SELECT score, mistakes, date, record FROM games ORDER BY id", null);
        List<Classes.Game> games = new ArrayList<>();
        while (cursor.moveToNext())
            games.add(classes.new Game(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3)));
        cursor.close();
        return games;
    }

    public int getGamesCount() {
        Cursor cursor = getWritableDatabase().rawQuery("SELECT COUNT(*) FROM games", null);
        // COUNT(*) always returns one row, with 0 on an empty table, so moveToFirst needs no
        // check.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public void insertGame(int score, int mistakes, String date, int record) {
        ContentValues values = new ContentValues();
        values.put("score", score);
        values.put("mistakes", mistakes);
        values.put("date", date);
        values.put("record", record);
        getWritableDatabase().insert("games", null, values);
    }

    public void deleteGames() {
        // A null where clause deletes every game.
        getWritableDatabase().delete("games", null, null);
    }
}
