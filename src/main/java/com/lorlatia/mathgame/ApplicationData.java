/*
 * Holds process-wide game state in public fields: the user, the score, leaderboard, friend and
 * follower lists, and counters. Any component that reaches the Application object can read and
 * write them. On startup it registers an activity lifecycle handler and installs a Picasso
 * singleton backed by an OkHttp3 downloader.
 */
package com.lorlatia.mathgame;

import android.app.Application;

import com.lorlatia.custom.AppLifecycleHandler;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ApplicationData extends Application  {

    public Classes.Score userScore = null;
    public List<Classes.LeaderBoard> leaderBoards = new ArrayList<>();
    public List<Classes.Friend> friends = new ArrayList<>();
    public List<Classes.Friend> followers = new ArrayList<>();
    public List<Classes.LeaderBoard> friendLeaderboards = new ArrayList<>();
    public List<Classes.LeaderBoard> followerLeaderboards = new ArrayList<>();
    public Classes.User user = null;
    public String ud = "";
    public String userName = "";
    public int highScore = 0;
    public int gameCount = 0;
    public int userImage = 1;
    public int userLevel = 0;
    public int playerRank = 0;


    @Override
    public void onCreate() {
        super.onCreate();


        registerActivityLifecycleCallbacks(new AppLifecycleHandler());


        Picasso.Builder builder = new Picasso.Builder(this);
        // The second argument is the disk cache size in bytes, so Integer.MAX_VALUE lets the image
        // cache grow with no practical cap.
        builder.downloader(new OkHttp3Downloader(this, Integer.MAX_VALUE));
        Picasso built = builder.build();
        // Picasso throws if a singleton already exists, so this must run before any other code
        // obtains the default instance; Application.onCreate runs first.
        Picasso.setSingletonInstance(built);

    }

}
