/*
 * Runs the math game's home screen: a header with the player's figures, a drawer menu, two
 * leaderboard tabs, and one container where game, exercise, profile, friend and app-list screens
 * are stacked over the home view. Server data arrives as JSON strings through HttpPostRequest.
 * Each Get method caches the reply in a .ini file and hands it to its Update method, which fills
 * the shared ApplicationData, writes preferences and broadcasts an "actionIntent" refresh. onStart
 * calls UpdateUserInfo, which replays those caches and then calls OpenHomeFragment, whose score
 * reply starts the leaderboard and friend fetches. Two static alarm receivers post fact and leader
 * notifications only while the IS_FOREGROUND preference is false.
 */
package com.lorlatia.mathgame;

import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.lorlatia.mathgame.Adapters.PanelAdapter;
import com.lorlatia.mathgame.Adapters.ViewPagerAdapter;
import com.lorlatia.mathgame.Database.DataBaseHelper;
import com.lorlatia.mathgame.Dialogs.AdDialog;
import com.lorlatia.mathgame.Dialogs.AddFriendDialog;
import com.lorlatia.mathgame.Dialogs.ConsentDialog;
import com.lorlatia.mathgame.Dialogs.EditDialog;
import com.lorlatia.mathgame.Dialogs.HelpDialog;
import com.lorlatia.mathgame.Dialogs.NewAvatarDialog;
import com.lorlatia.mathgame.Dialogs.NewFollowerDialog;
import com.lorlatia.mathgame.Fragments.ChooseExerciseFragment;
import com.lorlatia.mathgame.Fragments.ChooseModeFragment;
import com.lorlatia.mathgame.Fragments.ExerciseFragment;
import com.lorlatia.mathgame.Fragments.FollowerFragment;
import com.lorlatia.mathgame.Fragments.FriendFragment;
import com.lorlatia.mathgame.Fragments.GameFragment;
import com.lorlatia.mathgame.Fragments.LeaderBoardFragment;
import com.lorlatia.mathgame.Fragments.ProfileFragment;
import com.lorlatia.mathgame.Fragments.UserProfileFragment;
import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.methods.HttpPostRequest;
import com.lorlatia.zt.recommendation.AppHomeFragment;
import com.lorlatia.zt.recommendation.AppListFragment;
import com.lorlatia.zt.recommendation.Recommend;
import com.qintong.library.InsLoadingView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many fields and methods are public, so other classes in the package can reach the views,
 * counters, fragments and navigation methods through an instance of this activity.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * All are bound once in onCreate. Counts, scores and levels shown in them go through
     * methods.ReplaceNumber before display, and playerRank is set to an empty text on logout.
     */
    TextView menuIcon, playerName, playerHighScore, playerGameCount, playerLevel, playerLevelIcon, playerRank, exerciseIcon, friendsCount,
            followersCount, notEntered, playerExperience, playerLevelOverlay, profileUsername, profileEmail, profileValidated;
    /**
     * fragmentOverlay starts hidden. mDrawerHolder is the drawer child that the menu button, game
     * header and drawer items open and close. profileLoggedInHolder is shown only while
     * UpdateUserInfo finds a stored user, and LogUserOut hides it again.
     */
    public LinearLayout fragmentOverlay, mDrawerHolder, profileLoggedInHolder;
    ImageView playerImage;
    public ImageView profileImage;
    RelativeLayout playerLevelHolder;
    /**
     * Created in onCreate but registered only between onResume and onPause, so connectivity
     * refreshes happen only while the activity is resumed.
     */
    NetworkReceiver receiver;
    LinearLayout menuBtn, gameHolder, followersBtn, friendsBtn, exerciseBtn, helpBtn, friendsHolder;
    FrameLayout newGameBtn;
    InsLoadingView loadingView;
    /**
     * playerProgress shows the score against the goal; playerTempProgress is a one-step bar that
     * is full whenever the score is nonzero.
     */
    RoundCornerProgressBar playerProgress, playerTempProgress;
    /**
     * The pages come from the two LeaderBoardFragment instances in fragments; page 1 is selected
     * at start and again by GoToFriendTab.
     */
    public ViewPager pager;
    TabLayout tabLayout;
    public DrawerLayout mDrawerLayout;
    public RecyclerView mDrawerList;
    /**
     * Each of these is replaced by a fresh instance every time its Open method runs, so each
     * points to the most recently opened screen of that kind.
     */
    public GameFragment gameFragment;
    public ProfileFragment profileFragment;
    public FollowerFragment followerFragment;
    public FriendFragment friendFragment;
    public ChooseModeFragment chooseModeFragment;
    public ChooseExerciseFragment chooseExerciseFragment;
    public ExerciseFragment exerciseFragment;
    public UserProfileFragment userProfileFragment;
    /**
     * Rebuilt with firstPanelItems while logged out and with mainPanelItems once UpdateUserInfo
     * finds a user; LogUserOut switches back. Every version closes the drawer before passing the
     * item id to MainMenuClick.
     */
    public PanelAdapter adapter;
    public ProgressDialog loader;
    /**
     * Request code for LoginActivity; onActivityResult acts only on a result carrying this code
     * and a true logged_in extra.
     */
    private static int LOGIN_CODE = 77;
    /**
     * backPressCount counts back presses for ExitApp. backStackIndex counts fragments opened since
     * home, for GoBack.
     */
    public int backPressCount = 0, backStackIndex = 0;
    /**
     * Both are set back to true whenever OpenHomeFragment returns to the home view.
     */
    public boolean fromHome = true, mainPagesVisible = true;
    /**
     * Set true once UpdateUserInfo has loaded a logged-in user, and cleared by LogUserOut and by
     * onStop when sessionDepth falls to 0.
     */
    public boolean alreadyChecked = false;
    /**
     * Every HttpPostRequest callback in the activity's instance methods checks this flag and drops
     * its reply when it is false, so replies arriving after the app left the foreground neither
     * touch views nor write cache files. onStart sets it and onStop clears it.
     */
    public boolean appActive = true;
    /**
     * firstNetwork makes NetworkReceiver ignore the first connected broadcast it gets; only later
     * ones trigger a refresh. firstHome makes the first OpenHomeFragment skip GetLoggedInUserInfo,
     * which UpdateUserInfo has just called when a user is stored.
     */
    public boolean firstNetwork = true, firstHome = true;
    /**
     * Static, so the count is shared by every instance of this activity. onStart raises it and
     * onStop lowers it, and a move from 0 to 1 is treated as the app coming to the foreground.
     */
    private static int sessionDepth = 0;
    /**
     * Needed because PanelItem, Score, LeaderBoard and Friend are built with the classes.new
     * syntax, which makes them inner instances of this Classes object.
     */
    private Classes classes = new Classes();
    /**
     * Set by the Open methods: 0 for home, own profile and exercise choice, 1 for the game, 2 for
     * an exercise, 3 for mode choice, 4 for followers and 5 for friends. Opening another user's
     * profile or the app lists leaves it unchanged.
     */
    public int lastPage = 0;
    Methods methods = new Methods();
    /**
     * Drawer items while logged out. The third argument is the id MainMenuClick switches on: 0
     * login, 2 profile, 1 game, 6 exercise, 10 share, 3 help and PanelAdapter.APPS_ITEM_ID for the
     * app lists.
     */
    public List<Classes.PanelItem> firstPanelItems = Arrays.asList(classes.new PanelItem("ورود به سیستم", R.string.loginIcon, 0),
            classes.new PanelItem("پروفایل کاربری", R.string.editIcon, 2),
            classes.new PanelItem("بازی کن", R.string.gameIcon, 1),
            classes.new PanelItem("تمرین", R.string.exerciseIcon, 6),
            classes.new PanelItem("اشتراک با دوستان", R.string.shareIcon, 10),
            classes.new PanelItem("راهنما", R.string.helpDarkIcon, 3),
            classes.new PanelItem("معرفی سایر نرم افزارها", R.string.appsIcon, PanelAdapter.APPS_ITEM_ID));
    /**
     * Drawer items while logged in: the login entry (id 0) is dropped, and adding friends (id 4)
     * and logging out (id 8) are added.
     */
    public List<Classes.PanelItem> mainPanelItems = Arrays.asList(classes.new PanelItem("پروفایل کاربری", R.string.personIcon, 2),
            classes.new PanelItem("بازی کن", R.string.gameIcon, 1),
            classes.new PanelItem("افزودن دوستان", R.string.addFriendIcon, 4),
            classes.new PanelItem("تمرین", R.string.exerciseIcon, 6),
            classes.new PanelItem("اشتراک با دوستان", R.string.shareIcon, 10),
            classes.new PanelItem("راهنما", R.string.helpDarkIcon, 3),
            classes.new PanelItem("معرفی سایر نرم افزارها", R.string.appsIcon, PanelAdapter.APPS_ITEM_ID),
            classes.new PanelItem("خروج از سیستم", R.string.ejectIcon, 8));
    /**
     * Twelve color resources indexed by GetLevelColor; index 0 serves the lowest levels and index
     * 11 every level from 90 up.
     */
    List<Integer> levelColors = Arrays.asList(R.color.level1, R.color.level2, R.color.level3, R.color.level4,
            R.color.level5, R.color.level6, R.color.level7, R.color.level8, R.color.level9,
            R.color.level10, R.color.level11, R.color.level12);
    /**
     * The Application object, cast in onCreate. It carries the user, token, scores and leaderboard
     * lists that the Update methods fill, so the values outlive this activity instance.
     */
    public ApplicationData applicationData = null;
    /**
     * Filled from the local database by GetGameList; it stays as it was if the database cannot be
     * read.
     */
    public List<Classes.Game> gameList = new ArrayList<>();
    /**
     * -1 means no follower baseline yet. GetFriendCount sets it from cached data, and
     * UpdateFollowerLeaderBoard raises it only after showing a NewFollowerDialog for a larger
     * count.
     */
    private int lastFollowersCount = -1;
    Recommend recommend = new Recommend();
    /**
     * Result of Recommend.CheckDate; it decides whether menuIcon is shown and is handed to
     * AppHomeFragment.
     */
    public boolean showDot = false;
    /**
     * Filled by Recommend.FetchApps in onCreate and handed to AppHomeFragment.SetData when the app
     * lists open; until the fetch answers they hold an empty list and category 0.
     */
    List<Recommend.AppCategory> appCategories = new ArrayList<>();
    int myCategory = 0;
    /**
     * The bounce that is running, if any; AnimateButtonClick stops it before starting a new one so
     * only one exists at a time.
     */
    ObjectAnimator buttonAnimation = null;
    /**
     * Handler created with the activity on the main thread; it drives exerciseRunnable.
     */
    Handler exerciseHandler = new Handler();
    /**
     * Repeats itself: each run jiggles the exercise icon and posts itself again 10 seconds later.
     * The first post is 3 seconds after onCreate, and onDestroy removes it so the loop ends with
     * the activity.
     */
    Runnable exerciseRunnable = new Runnable() {
        @Override
        public void run() {
            JiggleExercise();
            exerciseHandler.postDelayed(exerciseRunnable, 10000);
        }
    };
    /**
     * Leaderboard pages for the ViewPager in tab order; tabTitles and tabIcons hold one entry per
     * page at the same index.
     */
    List<Fragment> fragments = new ArrayList<>();
    List<String> tabTitles = Arrays.asList("برترین ها", "دوستان");
    List<Integer> tabIcons = Arrays.asList(R.string.starIcon, R.string.peopleIcon);

    /**
     * Binds views, starts the recommendation checks, builds the drawer and tabs, wires the click
     * handlers and schedules the two alarm receivers. User data is not loaded here; onStart does
     * that through UpdateUserInfo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the layout is inflated with the app theme.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);
        exerciseBtn = findViewById(R.id.exerciseBtn);
        helpBtn = findViewById(R.id.helpBtn);
        exerciseIcon = findViewById(R.id.exerciseIcon);
        newGameBtn = findViewById(R.id.newGameBtn);
        playerName = findViewById(R.id.playerName);
        playerHighScore = findViewById(R.id.playerHighScore);
        playerGameCount = findViewById(R.id.playerGameCount);
        playerLevelHolder = findViewById(R.id.playerLevelHolder);
        playerLevel = findViewById(R.id.playerLevel);
        playerLevelIcon = findViewById(R.id.playerLevelIcon);
        playerLevelOverlay = findViewById(R.id.playerLevelOverlay);
        playerExperience = findViewById(R.id.playerExperience);
        playerProgress = findViewById(R.id.playerProgress);
        playerTempProgress = findViewById(R.id.playerTempProgress);
        playerImage = findViewById(R.id.playerImage);
        playerRank = findViewById(R.id.playerRank);
        friendsCount = findViewById(R.id.friendsCount);
        followersCount = findViewById(R.id.followersCount);
        friendsBtn = findViewById(R.id.friendsBtn);
        followersBtn = findViewById(R.id.followersBtn);
        friendsHolder = findViewById(R.id.friendsHolder);
        menuBtn = findViewById(R.id.menuBtn);
        menuIcon = findViewById(R.id.menuIcon);
        gameHolder = findViewById(R.id.gameHolder);
        notEntered = findViewById(R.id.notEntered);
        loadingView = findViewById(R.id.loadingView);
        tabLayout = findViewById(R.id.tab_layout);
        pager = findViewById(R.id.pager);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerHolder = findViewById(R.id.leftPanel);
        mDrawerList = findViewById(R.id.leftPanelList);
        fragmentOverlay = findViewById(R.id.fragmentOverlay);
        profileLoggedInHolder = findViewById(R.id.leftPanelLoggedin);
        profileImage = findViewById(R.id.leftPanelPicture);
        profileEmail = findViewById(R.id.leftPanelEmail);
        profileUsername = findViewById(R.id.leftPanelName);
        profileValidated = findViewById(R.id.leftPanelNotValid);
        // The home view shows first; onBackPressed reads a GONE container as the home screen and
        // exits instead of going back.
        fragmentOverlay.setVisibility(View.GONE);
        findViewById(R.id.fragmentContainer).setVisibility(View.GONE);
        applicationData = (ApplicationData) getApplication();
        // The token is set before the two recommendation calls that follow. The CheckDate answer
        // shows or hides menuIcon.
        recommend.SetAppToken(getString(R.string.app_id));
        recommend.CheckDate(MainActivity.this, new Recommend.CheckDateListener() {
            @Override
            public void onResult(boolean show) {
                showDot = show;
                if (showDot)
                    menuIcon.setVisibility(View.VISIBLE);
                else
                    menuIcon.setVisibility(View.GONE);
            }
        });
        // Only stores the answer; it is used later when OpenAppCategoryFragment fills
        // AppHomeFragment.
        recommend.FetchApps(MainActivity.this, new Recommend.FetchAppResult() {
            @Override
            public void onResult(int cat, List<Recommend.AppCategory> list) {
                myCategory = cat;
                appCategories = list;
            }
        });
        GetGameList();
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        mDrawerList.setLayoutManager(mLinearLayoutManager);
        // The drawer starts with the logged-out items; UpdateUserInfo swaps in mainPanelItems when
        // a user is stored.
        adapter = new PanelAdapter(this, firstPanelItems, new PanelAdapter.OnPanelClickListener() {
            @Override
            public void onItemClick(int id) {
                mDrawerLayout.closeDrawer(mDrawerHolder);
                MainMenuClick(id);
            }
        });
        mDrawerList.setAdapter(adapter);
        receiver = new NetworkReceiver();
        // Page 0 is built with true and page 1 with false; both the start position and
        // GoToFriendTab select page 1.
        fragments.add(new LeaderBoardFragment().newInstance(true));
        fragments.add(new LeaderBoardFragment().newInstance(false));
        // Set tabs to ViewPager
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(pager);
        final ViewPagerAdapter adapter = new ViewPagerAdapter
                (getSupportFragmentManager(), fragments, tabLayout.getTabCount());
        pager.setAdapter(adapter);
        pager.setCurrentItem(1);
        // Each tab gets a custom view inflated from tab_item; the title and icon glyph are taken
        // by tab index, so the two lists line up with the tab order.
        for (int index = 0; index < tabLayout.getTabCount(); index++) {
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_item, tabLayout, false);
            TextView tabTextView = relativeLayout.findViewById(R.id.tabTitle);
            TextView tabIcon = relativeLayout.findViewById(R.id.tabIcon);
            tabTextView.setText(tabTitles.get(index));
            tabIcon.setText(getString(tabIcons.get(index)));
            tab.setCustomView(relativeLayout);
        }
        // The new-game button and the loading view both start play through StartPlaying.
        newGameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartPlaying();
            }
        });
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartPlaying();
            }
        });
        // The menu button and the game header both toggle the drawer the same way.
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(mDrawerHolder)) {
                    mDrawerLayout.closeDrawer(mDrawerHolder);
                } else {
                    mDrawerLayout.openDrawer(mDrawerHolder);
                }
            }
        });
        gameHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(mDrawerHolder)) {
                    mDrawerLayout.closeDrawer(mDrawerHolder);
                } else {
                    mDrawerLayout.openDrawer(mDrawerHolder);
                }
            }
        });
        // The drawer picture closes the drawer before opening the user's own profile.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(mDrawerHolder);
                OpenProfileFragment();
            }
        });
        friendsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenFriendFragment();
            }
        });
        followersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenFollowerFragment();
            }
        });
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenHelpDialog(true);
            }
        });
        exerciseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseExercise();
            }
        });
        // First jiggle after 3 seconds; exerciseRunnable then repeats it every 10 seconds.
        exerciseHandler.postDelayed(exerciseRunnable, 3000);
        // Tapping the level badge opens login only while no user is stored; for a logged-in user
        // the tap does nothing.
        playerLevelHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (applicationData.user == null)
                    OpenLoginActivity();
            }
        });
        // Both schedulers cancel any earlier alarm for their receiver before setting a new one, so
        // each onCreate replaces the alarms instead of adding more.
        StartLeaderService();
        StartNotificationService();
    }

    /**
     * Posts the user's token, the app id and a name field built as avatar id, '|', and the
     * URL-encoded user name, e.g. 3|abc. A non-empty reply is cached as score.ini and given to the
     * listener; an empty reply calls nothing, so chained steps such as GetLeaderBoard do not run.
     * Without a user the listener gets "" at once.
     */
    public void GetUserScore(final ResultListener listener) {
        if (applicationData.user != null) {
            HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                @Override
                public void onFinished(String result) {
                    if (appActive) {
                        if (!result.equals("")) {
                            methods.writeToFile("score.ini", result, MainActivity.this);
                            listener.onResult(result);
                        }
                    }
                }
            });
            httpAsync.execute(getString(R.string.domain) + "app_upload/applications/userexperience/api/v2/", "ud=" + applicationData.ud + "&token=" + getString(R.string.app_id) + "&name=" + applicationData.userImage + "|" + Uri.encode(applicationData.userName));
        } else
            listener.onResult("");
    }

    /**
     * Parses a score reply into ApplicationData and the header. The high score only grows: a reply
     * with high 120 against a local 90 saves 120 to HIGH_SCORE, while 80 keeps 90 and writes
     * nothing. An empty string is ignored; a reply missing user, level, score or goal throws
     * JSONException, which is only logged, and userScore keeps its old value.
     */
    public void UpdateUserScore(String result) {
        if (!result.equals("")) {
            try {
                JSONObject mainObject = new JSONObject(result);
                int high = 0;
                if (mainObject.has("high"))
                    high = mainObject.getInt("high");
                if (high > applicationData.highScore) {
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = SP.edit();
                    editor.putInt("HIGH_SCORE", high);
                    editor.apply();
                } else
                    high = applicationData.highScore;
                applicationData.userScore = classes.new Score(mainObject.getString("user"), mainObject.getInt("level"),
                        mainObject.getInt("score"), mainObject.getInt("goal"), high);
                // ApplicationData keeps the larger high score and the server's level, and that
                // level picks the badge color below.
                applicationData.highScore = high;
                applicationData.userLevel = mainObject.getInt("level");
                playerHighScore.setText(methods.ReplaceNumber(String.valueOf(applicationData.highScore)));

                playerLevel.setText(methods.ReplaceNumber(String.valueOf(applicationData.userLevel)));
                // Badge and overlay are colored by GetLevelColor; level 12, for example, gives
                // levelColors[3].
                playerLevelIcon.setTextColor(ContextCompat.getColor(this, GetLevelColor(applicationData.userLevel)));

                playerLevelOverlay.setTextColor(ContextCompat.getColor(this, GetLevelColor(applicationData.userLevel)));
                // The small bar is 1 of 1 when any experience exists and 0 of 1 when the score is
                // 0.
                if (applicationData.userScore.getScore() == 0) {
                    playerTempProgress.setMax(1);
                    playerTempProgress.setProgress(0);
                } else {
                    playerTempProgress.setMax(1);
                    playerTempProgress.setProgress(1);
                }
                // The main bar's maximum and its secondary track both equal the goal, and progress
                // is the score, so score 30 with goal 100 fills 30 percent over a full secondary
                // track.
                playerProgress.setMax(applicationData.userScore.getGoal());
                playerProgress.setSecondaryProgress(applicationData.userScore.getGoal());
                playerProgress.setProgress(applicationData.userScore.getScore());

                // The experience text shows the score itself, not the score against the goal.
                playerExperience.setText(methods.ReplaceNumber(String.valueOf(applicationData.userScore.getScore())));


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests the top 25 high scores for this app; a non-empty reply is cached as leaderboard.ini
     * and parsed by UpdateLeaderBoard. An empty ud is still sent when no user is stored.
     */
    public void GetLeaderBoard() {
        HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                if (appActive) {
                    if (!result.equals("")) {
                        methods.writeToFile("leaderboard.ini", result, MainActivity.this);
                        UpdateLeaderBoard(result);
                    }
                }
            }
        });
        httpAsync.execute(getString(R.string.domain) + "app_upload/applications/userexperience/api/v2/", "limit=25&call=highscore&ud=" + applicationData.ud + "&token=" + getString(R.string.app_id));
    }

    /**
     * Rebuilds applicationData.leaderBoards from the highscore array. The list is cleared first,
     * so a parse error part way leaves only the rows read so far.
     */
    public void UpdateLeaderBoard(String result) {
        try {
            JSONObject mainObject = new JSONObject(result);
            JSONArray table = mainObject.getJSONArray("highscore");
            applicationData.leaderBoards.clear();
            for (int i = 0; i < table.length(); i++) {
                JSONObject item = table.getJSONObject(i);
                int high = 0;
                if (item.has("high"))
                    high = item.getInt("high");
                applicationData.leaderBoards.add(classes.new LeaderBoard(item.getString("token"), item.getString("name"), item.getInt("level"),
                        item.getInt("score"), high, false));
                // The top row is saved as the last known leader, so LeaderReceiver notifies only
                // when the leader or its high score changes after this point.
                if (i == 0) {
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = SP.edit();
                    editor.putString("LAST_LEADER_TOKEN", applicationData.leaderBoards.get(0).getToken());
                    editor.putInt("LAST_LEADER_SCORE", applicationData.leaderBoards.get(0).getHigh());
                    editor.apply();
                }
                // For the current user's row: an empty name means the server has none, so
                // GetUserScore, which posts the name, runs and then the leaderboard is fetched
                // again. The top-level rank shows as #7 for rank 7 but as plain 150 for ranks
                // above 99.
                if (item.getString("token").equals(applicationData.ud)) {
                    if (item.getString("name").equals("")) {
                        GetUserScore(new ResultListener() {
                            @Override
                            public void onResult(String result) {
                                UpdateUserScore(result);
                                GetLeaderBoard();
                            }
                        });
                    }
                    applicationData.playerRank = mainObject.getInt("rank");
                    if (applicationData.playerRank > 99)
                        playerRank.setText(methods.ReplaceNumber(String.valueOf(applicationData.playerRank)));
                    else
                        playerRank.setText(methods.ReplaceNumber("#" + applicationData.playerRank));
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent actionIntent = new Intent("actionIntent");
        actionIntent.putExtra("action", "updateMain");
        // The broadcast is sent on every call, including after a failed parse, with action
        // updateMain; the same intent name also carries updateFriends, updateFollowers and
        // resetGame.
        sendBroadcast(actionIntent);
    }

    /**
     * Reloads name, token, high score, avatar and game count from preferences into ApplicationData
     * and the header and drawer views. Defaults are an empty name and token, 0 for score and
     * count, and avatar 1. Callers write with apply() first; apply changes the in-memory values at
     * once, so this read already sees them.
     */
    public void UpdateUserData() {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        applicationData.userName = SP.getString("USER_NAME", "");
        applicationData.ud = SP.getString("USER_TOKEN", "");
        applicationData.highScore = SP.getInt("HIGH_SCORE", 0);
        applicationData.userImage = SP.getInt("USER_IMAGE", 1);
        applicationData.gameCount = SP.getInt("GAME_COUNT", 0);
        playerName.setText(applicationData.userName);
        profileUsername.setText(applicationData.userName);
        playerHighScore.setText(methods.ReplaceNumber(String.valueOf(applicationData.highScore)));
        // Both the header and the drawer picture are filled from the same avatar id.
        methods.PopulateImage(MainActivity.this, applicationData.userImage, playerImage);
        methods.PopulateImage(MainActivity.this, applicationData.userImage, profileImage);
        playerGameCount.setText(methods.ReplaceNumber(String.valueOf(applicationData.gameCount)));
    }

    /**
     * Reads stored games and their count; the count only raises gameCount, so 9 rows against a
     * saved 12 keeps 12. Database errors are logged and leave gameList unchanged.
     */
    public void GetGameList() {
        try {
            DataBaseHelper DBHelper = new DataBaseHelper(this);
            gameList = DBHelper.getGames();
            int count = DBHelper.getGamesCount();
            if (count > applicationData.gameCount)
                applicationData.gameCount = count;
            DBHelper.closeDatabase();
            playerGameCount.setText(methods.ReplaceNumber(String.valueOf(applicationData.gameCount)));
        } catch (IOException | SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bounces a view 10 pixels up and back: 70 ms each way through one reverse repeat, 140 ms in
     * all.
     */
    public void AnimateButtonClick(View view) {
        if (buttonAnimation != null) {
            // A bounce still running is ended and stopped, and the view is put back to 0, so fast
            // repeated taps do not leave it shifted.
            buttonAnimation.end();
            buttonAnimation.cancel();
            view.setTranslationY(0);
        }
        // Animates translationY to -10; REVERSE with one repeat brings it back to its start.
        buttonAnimation = ObjectAnimator.ofFloat(view, "translationY", -10f);
        buttonAnimation.setDuration(70);
        buttonAnimation.setRepeatCount(1);
        buttonAnimation.setRepeatMode(ObjectAnimator.REVERSE);
        buttonAnimation.setInterpolator(new LinearInterpolator());
        buttonAnimation.start();
    }

    /**
     * Fetches the public and own avatar id lists, each comma-separated, and compares them with the
     * lists stored last time. The listener gets true after a parsed reply and false on an empty
     * one; a JSON error calls neither.
     */
    public void GetAvatarCount(final OkayListener listener) {
        // Without a stored user an empty ud is sent.
        String ud = "";
        if (applicationData.user != null)
            ud = applicationData.user.getUsertoken();
        HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                if (appActive) {
                    try {
                        if (!result.equals("")) {
                            JSONObject mainObject = new JSONObject(result);
                            String publicImages = mainObject.getString("public");
                            String myImages = mainObject.getString("my");
                            String[] list = publicImages.split(",");
                            String[] myList = myImages.split(",");
                            int myCount = 0;
                            // The own count is set only for a non-empty string, because split on
                            // "" yields one empty element; the public count is taken as is, so it
                            // is at least 1 once parsed.
                            if (!myImages.equals(""))
                                myCount = myList.length;
                            int total = list.length + myCount;
                            if (total > 0) {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                // lastCount is the previous public plus own total, the figure the
                                // new total is compared with.
                                int lastPublicCount = SP.getInt("AVATAR_COUNT", 0);
                                int lastCount = lastPublicCount + SP.getInt("MY_AVATAR_COUNT", 0);
                                String lastPublicAvatars = SP.getString("AVATARS", "");
                                String lastPrivateAvatars = SP.getString("MY_AVATARS", "");
                                // No dialog on the first stored run (AVATAR_COUNT 0) or when the
                                // total did not grow. New ids come from removing the old list
                                // text: old public "1,2" and new "1,2,3" leave ",3", the empty
                                // piece is skipped and [3] remains; with total 3 against 2 the
                                // dialog reports 1 new avatar.
                                if (lastPublicCount != 0 && total > lastCount) {
                                    List<Integer> newAvatars = new ArrayList<>();
                                    if (!lastPublicAvatars.equals(publicImages)) {
                                        String[] imgs = publicImages.replace(lastPublicAvatars, "").split(",");
                                        for (String img : imgs) {
                                            if (!img.equals(""))
                                                newAvatars.add(Integer.parseInt(img));
                                        }
                                    }
                                    if (!lastPrivateAvatars.equals(myImages)) {
                                        String[] imgs = myImages.replace(lastPrivateAvatars, "").split(",");
                                        for (String img : imgs) {
                                            if (!img.equals(""))
                                                newAvatars.add(Integer.parseInt(img));
                                        }
                                    }
                                    NewAvatarDialog newAvatarDialog = NewAvatarDialog.newInstance(total - lastCount, newAvatars);
                                    newAvatarDialog.show(getSupportFragmentManager(), "newAvatarDialog");
                                }
                                // The new lists are saved after the comparison, so the same
                                // avatars are not announced again on the next call.
                                SharedPreferences.Editor editor = SP.edit();
                                editor.putInt("AVATAR_COUNT", list.length);
                                editor.putInt("MY_AVATAR_COUNT", myCount);
                                editor.putString("AVATARS", publicImages);
                                editor.putString("MY_AVATARS", myImages);
                                editor.apply();
                            }
                            if (listener != null)
                                listener.onResult(true);

                        } else if (listener != null)
                            listener.onResult(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        httpAsync.execute(getString(R.string.domain) + "app_upload/applications/games/avatars/api/", "ud=" + ud);
    }

    /**
     * Shows the loading state for 1.5 seconds, then marks it clicked and opens the game fragment.
     */
    public void StartPlaying() {
        loadingView.setStatus(InsLoadingView.Status.LOADING);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setStatus(InsLoadingView.Status.CLICKED);
                OpenGameFragment();
            }
        }, 1500);
    }

    /**
     * Called by exerciseRunnable every 10 seconds to draw attention to the exercise button.
     */
    public void JiggleExercise() {
        Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.jiggle_animation);
        exerciseIcon.startAnimation(shakeAnimation);
    }

    /**
     * Reports a result as act and score; score -1 sends an empty score field. A non-empty reply is
     * cached as score.ini, and unlike GetUserScore the listener is called even for an empty reply.
     * Without a stored user nothing is sent and the listener is never called.
     */
    public void GetExperience(String appact, int score, final ResultListener listener) {
        if (applicationData.user != null) {
            String scoreString = String.valueOf(score);
            if (score == -1)
                scoreString = "";
            HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                @Override
                public void onFinished(String result) {
                    if (appActive) {
                        if (!result.equals("")) {
                            methods.writeToFile("score.ini", result, MainActivity.this);
                        }
                        listener.onResult(result);
                    }
                }
            });
            httpAsync.execute(getString(R.string.domain) + "app_upload/applications/userexperience/api/v2/",
                    "ud=" + applicationData.ud + "&token=" + getString(R.string.app_id) + "&score=" + scoreString + "&act=" + appact);
        }
    }

    /**
     * Fetches the user's friends and followers; a non-empty reply is cached as friends.ini and
     * handled as a plain refresh (act 0). Without a user, UpdateFriendLeaderBoard gets "" and only
     * broadcasts updateFriends.
     */
    public void GetFriends() {
        if (applicationData.user != null) {
            HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                @Override
                public void onFinished(String result) {
                    if (appActive) {
                        if (!result.equals("")) {
                            methods.writeToFile("friends.ini", result, MainActivity.this);
                            UpdateFriendResults(result, 0, null);
                        }
                    }
                }
            });
            httpAsync.execute(getString(R.string.domain) + "app_upload/applications/games/API/followers/", "ud=" + applicationData.user.getUsertoken());
        } else
            UpdateFriendLeaderBoard("");
    }

    /**
     * Handles a friends/followers reply. act 1 expects status added, act 2 removed and act 0 ok;
     * any other act does nothing. On the expected status each branch rebuilds both lists, updates
     * both counters, requests friend and follower ranks and reports true; another status reports
     * false, and a JSON error reports nothing.
     */
    public void UpdateFriendResults(String result, int act, final OkayListener listener) {
        try {
            JSONObject mainObject = new JSONObject(result);
            if (act == 1) {
                if (mainObject.getString("status").equals("added")) {
                    // The user's own token leads the friend list so the friend ranking includes
                    // the user: own token u and friends a and b give "u,a,b" once the trailing
                    // comma is cut. The follower list gets no own token.
                    String users = applicationData.ud + ",";
                    applicationData.friends.clear();
                    applicationData.followers.clear();
                    String followerString = "";
                    JSONArray friends = mainObject.getJSONArray("friends");
                    JSONArray followers = mainObject.getJSONArray("followers");
                    for (int i = 0; i < friends.length(); i++) {
                        JSONObject item = friends.getJSONObject(i);
                        applicationData.friends.add(classes.new Friend(item.getString("token"), item.getString("user")));
                        users += item.getString("token") + ",";
                    }
                    for (int i = 0; i < followers.length(); i++) {
                        JSONObject item = followers.getJSONObject(i);
                        applicationData.followers.add(classes.new Friend(item.getString("token"), item.getString("user")));
                        followerString += item.getString("token") + ",";
                    }
                    if (!users.equals("")) {
                        users = users.substring(0, users.length() - 1);
                        // The friend-rank and follower-rank requests both start here without
                        // waiting for each other; each reply fills its own list and sends its own
                        // broadcast.
                        GetFriendRanks(users);
                    }
                    if (!followerString.equals("")) {
                        followerString = followerString.substring(0, followerString.length() - 1);
                        GetFollowerRanks(followerString);
                    }
                    followersCount.setText(methods.ReplaceNumber(String.valueOf(applicationData.followers.size())));
                    friendsCount.setText(methods.ReplaceNumber(String.valueOf(applicationData.friends.size())));
                    if (listener != null)
                        listener.onResult(true);
                } else if (listener != null)
                    listener.onResult(false);
            } else if (act == 2) {
                if (mainObject.getString("status").equals("removed")) {
                    String users = applicationData.ud + ",";
                    applicationData.friends.clear();
                    applicationData.followers.clear();
                    String followerString = "";
                    JSONArray friends = mainObject.getJSONArray("friends");
                    JSONArray followers = mainObject.getJSONArray("followers");
                    for (int i = 0; i < friends.length(); i++) {
                        JSONObject item = friends.getJSONObject(i);
                        applicationData.friends.add(classes.new Friend(item.getString("token"), item.getString("user")));
                        users += item.getString("token") + ",";
                    }
                    for (int i = 0; i < followers.length(); i++) {
                        JSONObject item = followers.getJSONObject(i);
                        applicationData.followers.add(classes.new Friend(item.getString("token"), item.getString("user")));
                        followerString += item.getString("token") + ",";
                    }
                    if (!users.equals("")) {
                        users = users.substring(0, users.length() - 1);
                        GetFriendRanks(users);
                    }
                    if (!followerString.equals("")) {
                        followerString = followerString.substring(0, followerString.length() - 1);
                        GetFollowerRanks(followerString);
                    }
                    followersCount.setText(methods.ReplaceNumber(String.valueOf(applicationData.followers.size())));
                    friendsCount.setText(methods.ReplaceNumber(String.valueOf(applicationData.friends.size())));
                    if (listener != null)
                        listener.onResult(true);
                } else if (listener != null)
                    listener.onResult(false);
            } else if (act == 0) {
                if (mainObject.getString("status").equals("ok")) {
                    String users = applicationData.ud + ",";
                    applicationData.friends.clear();
                    applicationData.followers.clear();
                    String followerString = "";
                    JSONArray friends = mainObject.getJSONArray("friends");
                    JSONArray followers = mainObject.getJSONArray("followers");
                    for (int i = 0; i < friends.length(); i++) {
                        JSONObject item = friends.getJSONObject(i);
                        applicationData.friends.add(classes.new Friend(item.getString("token"), item.getString("user")));
                        users += item.getString("token") + ",";
                    }
                    for (int i = 0; i < followers.length(); i++) {
                        JSONObject item = followers.getJSONObject(i);
                        applicationData.followers.add(classes.new Friend(item.getString("token"), item.getString("user")));
                        followerString += item.getString("token") + ",";
                    }
                    if (!users.equals("")) {
                        users = users.substring(0, users.length() - 1);
                        GetFriendRanks(users);
                    }
                    if (!followerString.equals("")) {
                        followerString = followerString.substring(0, followerString.length() - 1);
                        GetFollowerRanks(followerString);
                    }
                    followersCount.setText(methods.ReplaceNumber(String.valueOf(applicationData.followers.size())));
                    friendsCount.setText(methods.ReplaceNumber(String.valueOf(applicationData.friends.size())));
                    if (listener != null)
                        listener.onResult(true);
                } else if (listener != null)
                    listener.onResult(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ranks the given tokens, identifying the caller by the public token rather than the user
     * token. A non-empty reply is cached as friendranks.ini. It reads applicationData.user, so it
     * needs a stored user.
     */
    public void GetFriendRanks(String users) {
        HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                if (appActive) {
                    if (!result.equals("")) {
                        methods.writeToFile("friendranks.ini", result, MainActivity.this);
                        UpdateFriendLeaderBoard(result);
                    }
                }
            }
        });
        httpAsync.execute(getString(R.string.domain) + "app_upload/applications/userexperience/api/v2/",
                "call=highscore&ud=" + applicationData.user.getPublictoken() + "&token=" + getString(R.string.app_id) + "&users=" + users);
    }


    /**
     * Rebuilds friendLeaderboards, sorts it by LeaderBoard's own ordering and stores the first
     * entry as LAST_FRIEND_TOKEN and LAST_FRIEND_SCORE, which GetFirstFriend compares against. An
     * empty string skips all of this but still broadcasts updateFriends.
     */
    public void UpdateFriendLeaderBoard(String result) {
        if (!result.equals("")) {
            try {
                JSONArray table = new JSONObject(result).getJSONArray("highscore");
                applicationData.friendLeaderboards.clear();
                for (int i = 0; i < table.length(); i++) {
                    JSONObject item = table.getJSONObject(i);
                    int high = 0;
                    if (item.has("high"))
                        high = item.getInt("high");
                    applicationData.friendLeaderboards.add(classes.new LeaderBoard(item.getString("token"), item.getString("name"), item.getInt("level"),
                            item.getInt("score"), high, true));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Collections.sort(applicationData.friendLeaderboards);
            if (applicationData.friendLeaderboards.size() > 0) {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = SP.edit();
                editor.putString("LAST_FRIEND_TOKEN", applicationData.friendLeaderboards.get(0).getToken());
                editor.putInt("LAST_FRIEND_SCORE", applicationData.friendLeaderboards.get(0).getHigh());
                editor.apply();
            }
        }
        Intent actionIntent = new Intent("actionIntent");
        actionIntent.putExtra("action", "updateFriends");
        sendBroadcast(actionIntent);
    }

    /**
     * Sends a friend request with the identifier as value. A non-empty reply goes to the listener
     * unparsed; an empty one shows an error toast instead. Without a user nothing happens.
     */
    public void AddFriend(String identifier, final ResultListener listener) {
        if (applicationData.user != null) {
            HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                @Override
                public void onFinished(String result) {
                    if (appActive) {
                        if (!result.equals(""))
                            listener.onResult(result);
                        else
                            Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                    }
                }
            });
            httpAsync.execute(getString(R.string.domain) + "app_upload/applications/games/API/followers/", "act=submit&ud=" + applicationData.user.getUsertoken() + "&value=" + identifier);
        }
    }

    /**
     * Same flow as AddFriend with act=remove; here the identifier is sent as token.
     */
    public void RemoveFriend(String identifier, final ResultListener listener) {
        if (applicationData.user != null) {
            HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                @Override
                public void onFinished(String result) {
                    if (appActive) {
                        if (!result.equals(""))
                            listener.onResult(result);
                        else
                            Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                    }
                }
            });
            httpAsync.execute(getString(R.string.domain) + "app_upload/applications/games/API/followers/", "act=remove&ud=" + applicationData.user.getUsertoken() + "&token=" + identifier);
        }
    }

    /**
     * Like GetFriendRanks but for follower tokens; the reply is cached as followerranks.ini.
     */
    public void GetFollowerRanks(String users) {
        HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                if (appActive) {
                    if (!result.equals("")) {
                        methods.writeToFile("followerranks.ini", result, MainActivity.this);
                        UpdateFollowerLeaderBoard(result);
                    }
                }
            }
        });
        httpAsync.execute(getString(R.string.domain) + "app_upload/applications/userexperience/api/v2/",
                "call=highscore&ud=" + applicationData.user.getPublictoken() + "&token=" + getString(R.string.app_id) + "&users=" + users);
    }


    /**
     * Rebuilds and sorts followerLeaderboards, then broadcasts updateFollowers, which also goes
     * out for an empty string.
     */
    public void UpdateFollowerLeaderBoard(String result) {
        if (!result.equals("")) {
            try {
                JSONArray table = new JSONObject(result).getJSONArray("highscore");
                applicationData.followerLeaderboards.clear();
                for (int i = 0; i < table.length(); i++) {
                    JSONObject item = table.getJSONObject(i);
                    int high = 0;
                    if (item.has("high"))
                        high = item.getInt("high");
                    applicationData.followerLeaderboards.add(classes.new LeaderBoard(item.getString("token"), item.getString("name"), item.getInt("level"),
                            item.getInt("score"), high, false));
                }
                // A NewFollowerDialog appears only when a baseline exists and the followers list,
                // already refreshed by UpdateFriendResults, has grown: baseline 3 and 5 followers
                // show the dialog with 3 and 5 and move the baseline to 5.
                if (lastFollowersCount != -1) {
                    if (applicationData.followers.size() > lastFollowersCount) {
                        NewFollowerDialog newFollowerDialog = NewFollowerDialog.newInstance(lastFollowersCount, applicationData.followers.size());
                        newFollowerDialog.show(getSupportFragmentManager(), "newFollowerDialog");
                        lastFollowersCount = applicationData.followers.size();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Collections.sort(applicationData.followerLeaderboards);
        }
        Intent actionIntent = new Intent("actionIntent");
        actionIntent.putExtra("action", "updateFollowers");
        sendBroadcast(actionIntent);
    }

    /**
     * Loads friends and followers from a cached reply without checking its status, updates both
     * counters and sets the follower baseline used by UpdateFollowerLeaderBoard.
     */
    public void GetFriendCount(String result) {
        try {
            JSONObject mainObject = new JSONObject(result);
            applicationData.friends.clear();
            applicationData.followers.clear();
            JSONArray friends = mainObject.getJSONArray("friends");
            JSONArray followers = mainObject.getJSONArray("followers");
            for (int i = 0; i < friends.length(); i++) {
                JSONObject item = friends.getJSONObject(i);
                applicationData.friends.add(classes.new Friend(item.getString("token"), item.getString("user")));
            }
            for (int i = 0; i < followers.length(); i++) {
                JSONObject item = followers.getJSONObject(i);
                applicationData.followers.add(classes.new Friend(item.getString("token"), item.getString("user")));
            }
            followersCount.setText(methods.ReplaceNumber(String.valueOf(applicationData.followers.size())));
            friendsCount.setText(methods.ReplaceNumber(String.valueOf(applicationData.friends.size())));
            lastFollowersCount = applicationData.followers.size();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void GoToFriendTab() {
        pager.setCurrentItem(1, true);
    }

    /**
     * Maps a level to a color resource: below 3 gives index 0, 3–4 gives 1, 5–9 gives 2, then one
     * index per ten levels from 10 to 89, and 90 or more gives 11. Level 25 falls in 20–29 and
     * gets index 4; zero or negative levels get index 0.
     */
    public int GetLevelColor(int level) {
        return ((level < 3) ? levelColors.get(0) : (level < 5) ? levelColors.get(1) :
                (level < 10) ? levelColors.get(2) : (level < 20) ? levelColors.get(3) : (level < 30) ? levelColors.get(4) :
                        (level < 40) ? levelColors.get(5) : (level < 50) ? levelColors.get(6) : (level < 60) ? levelColors.get(7) :
                                (level < 70) ? levelColors.get(8) : (level < 80) ? levelColors.get(9) : (level < 90) ? levelColors.get(10) : levelColors.get(11));
    }

    /**
     * Loads another user's ranking data in three chained requests: that user's friends and
     * followers, then ranks for the token plus friends, then ranks for the token plus followers.
     * The listener gets both rank replies. A status other than ok or a JSON error gives ("", "");
     * an empty friend-rank or follower-rank reply calls nothing.
     */
    public void GetUserFriends(final String token, final ProfileListener listener) {
        HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                if (appActive) {
                    try {
                        JSONObject mainObject = new JSONObject(result);
                        if (mainObject.getString("status").equals("ok")) {
                            // The viewed user's token leads both lists, so that user is ranked
                            // among their own friends and among their own followers.
                            String users = token + ",";
                            // A one-element array because the nested anonymous callback shortens
                            // this string, and captured locals cannot be reassigned.
                            String[] followerString = {token + ","};
                            JSONArray friends = mainObject.getJSONArray("friends");
                            JSONArray followers = mainObject.getJSONArray("followers");
                            for (int i = 0; i < friends.length(); i++) {
                                JSONObject item = friends.getJSONObject(i);
                                users += item.getString("token") + ",";
                            }
                            for (int i = 0; i < followers.length(); i++) {
                                JSONObject item = followers.getJSONObject(i);
                                followerString[0] += item.getString("token") + ",";
                            }
                            if (!users.equals("")) {
                                users = users.substring(0, users.length() - 1);
                                // Second request: ranks for the viewed user and their friends.
                                HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                                    @Override
                                    public void onFinished(final String result) {
                                        if (appActive) {
                                            if (!result.equals("")) {
                                                if (!followerString[0].equals(""))
                                                    followerString[0] = followerString[0].substring(0, followerString[0].length() - 1);
                                                // The third request starts only after a non-empty
                                                // friend-rank reply, and asks for follower ranks
                                                // with the same token.
                                                HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                                                    @Override
                                                    public void onFinished(String followerResult) {
                                                        if (appActive) {
                                                            if (!followerResult.equals(""))
                                                                listener.onResult(result, followerResult);
                                                        }
                                                    }
                                                });
                                                httpAsync.execute(getString(R.string.domain) + "app_upload/applications/userexperience/api/v2/",
                                                        "call=highscore&ud=" + token + "&token=" + getString(R.string.app_id) + "&users=" + followerString[0]);

                                            }
                                        }
                                    }
                                });
                                httpAsync.execute(getString(R.string.domain) + "app_upload/applications/userexperience/api/v2/",
                                        "call=highscore&ud=" + token + "&token=" + getString(R.string.app_id) + "&users=" + users);
                            } else {
                                if (!followerString[0].equals("")) {
                                    followerString[0] = followerString[0].substring(0, followerString[0].length() - 1);
                                    HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                                        @Override
                                        public void onFinished(String followerResult) {
                                            if (appActive) {
                                                if (!followerResult.equals(""))
                                                    listener.onResult("", followerResult);
                                            }
                                        }
                                    });
                                    httpAsync.execute(getString(R.string.domain) + "app_upload/applications/userexperience/api/v2/",
                                            "call=highscore&ud=" + token + "&token=" + getString(R.string.app_id) + "&users=" + followerString[0]);
                                } else
                                    listener.onResult("", "");
                            }
                        } else
                            listener.onResult("", "");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onResult("", "");
                    }
                }
            }
        });
        // The first request uses the viewed user's token as ud, not the logged-in user's.
        httpAsync.execute(getString(R.string.domain) + "app_upload/applications/games/API/followers/", "ud=" + token);
    }


    /**
     * Opens the recommended-apps home with the app token, negate false and alpha 1, then refreshes
     * the drawer dot. GoToFragment executes its transaction at once, so the fragment is found by
     * tag right after and receives the stored categories and the back and click listeners.
     */
    public void OpenAppCategoryFragment() {
        backStackIndex += 1;
        Bundle args = new Bundle();
        args.putString("token", getString(R.string.app_id));
        args.putBoolean("negate", false);
        args.putFloat("alpha", 1f);
        appHomeFragment = new AppHomeFragment();
        appHomeFragment.setArguments(args);
        GoToFragment("appHomeFragment", appHomeFragment);
        // The CheckDate answer may arrive after SetData below, which therefore gets the showDot
        // value known at this moment; the answer itself redraws the drawer list either way.
        recommend.CheckDate(MainActivity.this, new Recommend.CheckDateListener() {
            @Override
            public void onResult(boolean show) {
                showDot = show;
                if (showDot) {
                    menuIcon.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                } else {
                    menuIcon.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        AppHomeFragment appHomeFragment = (AppHomeFragment) getSupportFragmentManager().findFragmentByTag("appHomeFragment");
        if (appHomeFragment != null) {
            appHomeFragment.SetData(myCategory, appCategories, showDot);
            appHomeFragment.SetBackListener(new Recommend.BackListener() {
                @Override
                public void onBack() {
                    GoBack();
                }
            });
            appHomeFragment.SetClickListener(new Recommend.ListClickListener() {
                @Override
                public void onClick(int id, String name) {
                    OpenAppListFragment(id, name);
                }
            });
        }
    }

    /**
     * Last AppHomeFragment created by OpenAppCategoryFragment.
     */
    AppHomeFragment appHomeFragment;

    /**
     * Opens one app category with its id and name; its back listener routes through GoBack like
     * the other screens.
     */
    public void OpenAppListFragment(int category, String name) {
        backStackIndex += 1;
        Bundle args = new Bundle();
        args.putInt("category", category);
        args.putString("name", name);
        appListFragment = new AppListFragment();
        appListFragment.setArguments(args);
        GoToFragment("appListFragment", appListFragment);
        // Found by tag right after the commit, as in OpenAppCategoryFragment.
        AppListFragment appListFragment = (AppListFragment) getSupportFragmentManager().findFragmentByTag("appListFragment");
        if (appListFragment != null) {
            appListFragment.SetBackListener(new Recommend.BackListener() {
                @Override
                public void onBack() {
                    GoBack();
                }
            });
        }
    }

    /**
     * Last AppListFragment created by OpenAppListFragment.
     */
    AppListFragment appListFragment;

    /**
     * Reads the stored user from the database and sets the screen up for logged-in or logged-out
     * use, then calls OpenHomeFragment, which starts the network refresh. A database error is
     * logged and skips everything, OpenHomeFragment included. firstLogin is passed on to
     * GetLoggedInUserInfo.
     */
    public void UpdateUserInfo(final boolean firstLogin) {
        try {
            DataBaseHelper DBHelper = new DataBaseHelper(this);
            DBHelper.opendatabase();
            applicationData.user = DBHelper.getUser();
            DBHelper.closeDatabase();
            if (applicationData.user != null) {
                // Logged in: the drawer profile is shown, the user's token becomes ud and the
                // not-validated label is hidden.
                profileLoggedInHolder.setVisibility(View.VISIBLE);
                profileEmail.setText(applicationData.user.getUsermail());
                applicationData.ud = applicationData.user.getUsertoken();
                playerLevel.setTextColor(ContextCompat.getColor(this, R.color.white));
                profileValidated.setVisibility(View.GONE);
                adapter = new PanelAdapter(this, mainPanelItems, new PanelAdapter.OnPanelClickListener() {
                    @Override
                    public void onItemClick(int id) {
                        mDrawerLayout.closeDrawer(mDrawerHolder);
                        MainMenuClick(id);
                    }
                });
                mDrawerList.setAdapter(adapter);
                alreadyChecked = true;
                // Server sync, preference reload and the avatar check start here; GetAvatarCount
                // without a listener can only show the new-avatar dialog.
                GetLoggedInUserInfo(firstLogin);
                UpdateUserData();
                GetAvatarCount(null);
                friendsHolder.setVisibility(View.VISIBLE);
                // The header's not-entered label shows the user's mail while logged in and a fixed
                // text while logged out.
                notEntered.setText(applicationData.user.getUsermail());
                if (applicationData.user != null) {
                    // Cached replies are replayed before any network answer so the screen fills at
                    // once. GetFriendCount runs before the follower ranks, so the baseline equals
                    // the cached follower count and the replay cannot raise a NewFollowerDialog.
                    String leaderBoardData = methods.readFromFile("leaderboard.ini", MainActivity.this);
                    if (!leaderBoardData.equals(""))
                        UpdateLeaderBoard(leaderBoardData);
                    String scoreData = methods.readFromFile("score.ini", MainActivity.this);
                    if (!scoreData.equals(""))
                        UpdateUserScore(scoreData);
                    String friendsData = methods.readFromFile("friends.ini", MainActivity.this);
                    if (!friendsData.equals(""))
                        GetFriendCount(friendsData);
                    String friendsLeaderBoardData = methods.readFromFile("friendranks.ini", MainActivity.this);
                    if (!friendsLeaderBoardData.equals(""))
                        UpdateFriendLeaderBoard(friendsLeaderBoardData);
                    String followersLeaderBoardData = methods.readFromFile("followerranks.ini", MainActivity.this);
                    if (!followersLeaderBoardData.equals(""))
                        UpdateFollowerLeaderBoard(followersLeaderBoardData);
                }
            } else {
                profileLoggedInHolder.setVisibility(View.GONE);
                playerLevel.setTextColor(ContextCompat.getColor(this, R.color.trophyColor));
                friendsHolder.setVisibility(View.GONE);
                notEntered.setText(getString(R.string.not_entered));
                // Logged out: only the global leaderboard is replayed, and a login prompt appears
                // one second later; choosing skip leaves the user logged out.
                String leaderBoardData = methods.readFromFile("leaderboard.ini", MainActivity.this);
                if (!leaderBoardData.equals(""))
                    UpdateLeaderBoard(leaderBoardData);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //ask the user to login
                        ConsentDialog consentDialog = ConsentDialog.newInstance(getString(R.string.login_prompt), getString(R.string.login_prompt_desc),
                                getString(R.string.login), getString(R.string.skip));
                        consentDialog.SetListener(new ConsentDialog.OnSetClickListener() {
                            @Override
                            public void onAccept() {
                                OpenLoginActivity();
                            }

                            @Override
                            public void onReject() {

                            }
                        });
                        consentDialog.show(getSupportFragmentManager(), "consentDialog");
                    }
                }, 1000);
                // The logged-out header still shows the name, score and avatar held in
                // preferences.
                UpdateUserData();
            }
            OpenHomeFragment();
        } catch (IOException | SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the user from memory, views, drawer, cache files, database and preferences, then
     * starts IntroActivity. Resetting LAST_NOTIF_TIME lifts the two-day gap for the next fact
     * notification, and the emptied leader and friend keys make LeaderReceiver treat the next top
     * player as new.
     */
    public void LogUserOut() {
        applicationData.ud = "";
        applicationData.user = null;
        applicationData.highScore = 0;
        applicationData.userImage = 0;
        applicationData.gameCount = 0;
        applicationData.userName = "";
        applicationData.userScore = null;
        // Fresh lists replace the leaderboards instead of clearing them in place.
        applicationData.leaderBoards = new ArrayList<>();
        applicationData.friendLeaderboards = new ArrayList<>();
        applicationData.playerRank = 0;
        playerRank.setText("");
        alreadyChecked = false;
        profileLoggedInHolder.setVisibility(View.GONE);
        adapter = new PanelAdapter(this, firstPanelItems, new PanelAdapter.OnPanelClickListener() {
            @Override
            public void onItemClick(int id) {
                mDrawerLayout.closeDrawer(mDrawerHolder);
                MainMenuClick(id);
            }
        });
        mDrawerList.setAdapter(adapter);
        // Deleting the cache files keeps the next UpdateUserInfo from replaying the previous
        // user's data.
        methods.deleteFile("leaderboard.ini", MainActivity.this);
        methods.deleteFile("score.ini", MainActivity.this);
        methods.deleteFile("friendranks.ini", MainActivity.this);
        methods.deleteFile("followerranks.ini", MainActivity.this);
        methods.deleteFile("friends.ini", MainActivity.this);
        methods.deleteFile("followerranks.ini", MainActivity.this);
        try {
            DataBaseHelper DBHelper = new DataBaseHelper(this);
            // With the user row removed, a later UpdateUserInfo finds no user and takes the
            // logged-out path.
            DBHelper.deleteUser();
            DBHelper.deleteGames();
            DBHelper.closeDatabase();
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            SharedPreferences.Editor editor = SP.edit();
            editor.putString("USER_NAME", "");
            editor.putString("USER_TOKEN", "");
            editor.putInt("USER_IMAGE", 0);
            editor.putInt("AVATAR_COUNT", 0);
            editor.putInt("HIGH_SCORE", 0);
            editor.putInt("GAME_COUNT", 0);
            editor.putString("LAST_LEADER_TOKEN", "");
            editor.putInt("LAST_LEADER_SCORE", 0);
            editor.putString("LAST_NOTIF_TIME", "");
            editor.putString("LAST_FRIEND_TOKEN", "");
            editor.putInt("LAST_FRIEND_SCORE", 0);
            editor.apply();
            startActivity(new Intent(this, IntroActivity.class));
        } catch (IOException | SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the user's saved name, avatar, high score and round count from the game's own
     * endpoint. Local high score and game count only move up: local 50 against server 80 stores 80
     * and reloads the header. A JSON error is logged and skips the push that follows.
     */
    public void GetLoggedInUserInfo(final boolean firstLogin) {
        if (applicationData.user != null) {
            HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                @Override
                public void onFinished(String result) {
                    if (appActive) {
                        try {
                            JSONObject mainObject = new JSONObject(result);
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = SP.edit();
                            // On first login the edit dialog opens in both cases; when the server
                            // already has a name, that name and the avatar are stored first.
                            if (firstLogin) {
                                if (mainObject.getString("name").equals(""))
                                    OpenEditDialog();
                                else {
                                    editor.putString("USER_NAME", mainObject.getString("name"));
                                    editor.putInt("USER_IMAGE", mainObject.getInt("avatar"));
                                    editor.apply();
                                    OpenEditDialog();
                                }
                            }
                            if (applicationData.highScore < mainObject.getInt("highscore")) {
                                editor.putInt("HIGH_SCORE", mainObject.getInt("highscore"));
                                editor.apply();
                                UpdateUserData();
                            }
                            if (applicationData.gameCount < mainObject.getInt("round")) {
                                editor.putInt("GAME_COUNT", mainObject.getInt("round"));
                                editor.apply();
                                UpdateUserData();
                            }
                            // The push runs after any upward sync, so the server gets the larger
                            // values.
                            SendLoggedInUserUpdate();
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                }
            });
            httpAsync.execute(getString(R.string.domain) + "app_upload/applications/games/controls/mathgame/api/", "ud=" + applicationData.user.getUsertoken());
        }
    }

    /**
     * Posts the local name, avatar, high score and game count. If the server answers with a higher
     * high score, all four are replaced from the reply: local 40 and server 60 store the server's
     * name, avatar, 60 and round count.
     */
    public void SendLoggedInUserUpdate() {
        if (applicationData.user != null) {
            HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                @Override
                public void onFinished(String result) {
                    if (appActive) {
                        try {
                            JSONObject mainObject = new JSONObject(result);
                            if (applicationData.highScore < mainObject.getInt("highscore")) {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                SharedPreferences.Editor editor = SP.edit();
                                editor.putString("USER_NAME", mainObject.getString("name"));
                                editor.putInt("USER_IMAGE", mainObject.getInt("avatar"));
                                editor.putInt("HIGH_SCORE", mainObject.getInt("highscore"));
                                editor.putInt("GAME_COUNT", mainObject.getInt("round"));
                                editor.apply();
                                UpdateUserData();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }

                }
            });
            httpAsync.execute(getString(R.string.domain) + "app_upload/applications/games/controls/mathgame/api/", "act=submit&ud=" + applicationData.user.getUsertoken() +
                    "&name=" + Uri.encode(applicationData.userName) + "&avatar=" + applicationData.userImage + "&score=" + applicationData.highScore
                    + "&round=" + applicationData.gameCount);
        }
    }

    /**
     * Runs the action for a drawer id. The checks are separate ifs, and ids without a branch here,
     * such as 5, 7 or 9, do nothing.
     */
    public void MainMenuClick(int id) {
        if (id == 0)
            OpenLoginActivity();
        if (id == 1)
            OpenGameFragment();
        if (id == 2)
            OpenProfileFragment();
        if (id == 3) {
            OpenHelpDialog(true);
        }
        if (id == 4) {
            // Add friend opens AddFriendDialog; id 4 exists only in the logged-in item list.
            AddFriendDialog addFriendDialog = AddFriendDialog.newInstance();
            addFriendDialog.show(getSupportFragmentManager(), "addFriendDialog");
        }
        if (id == 6)
            ChooseExercise();
        // Share shows a toast, then a chooser with the app name as subject and the app's store
        // page address as text.
        if (id == 10) {
            Toast.makeText(MainActivity.this, R.string.share_friends, Toast.LENGTH_LONG).show();
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.lorlatia.mathgame");
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));

        }
        // Logout asks for confirmation; only accept calls LogUserOut.
        if (id == 8) {
            ConsentDialog consentDialog = ConsentDialog.newInstance(getString(R.string.logout_title), getString(R.string.logout_msg),
                    getString(R.string.validate), getString(R.string.cancel));
            consentDialog.SetListener(new ConsentDialog.OnSetClickListener() {
                @Override
                public void onAccept() {
                    LogUserOut();
                }

                @Override
                public void onReject() {

                }
            });
            consentDialog.show(getSupportFragmentManager(), "consentDialog");
        }
        // The apps entry exists in both item lists.
        if (id == PanelAdapter.APPS_ITEM_ID)
            OpenAppCategoryFragment();
    }

    /**
     * Returns to the home view: hides the container, resets backStackIndex to 0 and refreshes
     * score, leaderboard and friends. The first call skips GetLoggedInUserInfo because
     * UpdateUserInfo has just requested it. GetLeaderBoard and GetFriends run only after a
     * non-empty score reply, or at once when no user is stored.
     */
    public void OpenHomeFragment() {
        lastPage = 0;
        mainPagesVisible = true;
        fromHome = true;
        findViewById(R.id.fragmentContainer).setVisibility(View.GONE);
        backStackIndex = 0;
        if (firstHome) {
            firstHome = false;
            GetUserScore(new ResultListener() {
                @Override
                public void onResult(String result) {
                    UpdateUserScore(result);
                    GetLeaderBoard();
                    GetFriends();
                }
            });
        } else {
            GetLoggedInUserInfo(false);
            GetUserScore(new ResultListener() {
                @Override
                public void onResult(String result) {
                    UpdateUserScore(result);
                    GetLeaderBoard();
                    GetFriends();
                }
            });

        }
    }

    /**
     * Each Open method counts one more step in backStackIndex for GoBack, sets lastPage and makes
     * a new fragment instance every time.
     */
    public void OpenGameFragment() {
        lastPage = 1;
        backStackIndex += 1;
        Bundle args = new Bundle();
        gameFragment = new GameFragment();
        gameFragment.setArguments(args);
        GoToFragment("gameFragment", gameFragment);
    }

    public void OpenProfileFragment() {
        lastPage = 0;
        backStackIndex += 1;
        Bundle args = new Bundle();
        profileFragment = new ProfileFragment();
        profileFragment.setArguments(args);
        GoToFragment("profileFragment", profileFragment);
    }

    /**
     * Full-screen help; fromHome is passed on to the dialog.
     */
    public void OpenHelpDialog(boolean fromHome) {
        HelpDialog helpDialog = HelpDialog.newInstance(fromHome);
        helpDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullDialog);
        helpDialog.show(getSupportFragmentManager(), "helpDialog");
    }

    /**
     * Starts LoginActivity for a result when online. Offline it shows a retry dialog whose accept
     * calls this method again, so the connection is checked anew on each try.
     */
    public void OpenLoginActivity() {
        if (methods.isInternetAvailable(MainActivity.this)) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOGIN_CODE);
        } else {
            // The dialog gets an empty text for its second button.
            ConsentDialog consentDialog = ConsentDialog.newInstance(getString(R.string.no_internet), getString(R.string.no_internet_desc),
                    getString(R.string.try_again), "");
            consentDialog.SetListener(new ConsentDialog.OnSetClickListener() {
                @Override
                public void onAccept() {
                    OpenLoginActivity();
                }

                @Override
                public void onReject() {

                }
            });
            consentDialog.show(getSupportFragmentManager(), "consentDialog");
        }
    }

    /**
     * The edit dialog needs the stored avatar list. When it is missing, the list is fetched and
     * this method runs again when the fetch has stored one; an empty reply or list opens nothing.
     */
    public void OpenEditDialog() {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String avatars = SP.getString("AVATARS", "");
        if (avatars.equals("")) {
            GetAvatarCount(new OkayListener() {
                @Override
                public void onResult(boolean isOkay) {
                    if (!SP.getString("AVATARS", "").equals(""))
                        OpenEditDialog();
                }
            });
        } else {
            // Accept reloads preferences into the header, pushes them to the server for a
            // logged-in user, refreshes the score, opens the own profile and reloads both
            // leaderboards; reject does nothing.
            EditDialog editDialog = EditDialog.newInstance();
            editDialog.SetListener(new EditDialog.OnSetClickListener() {
                @Override
                public void onAccept() {
                    UpdateUserData();
                    if (applicationData.user != null)
                        SendLoggedInUserUpdate();
                    GetUserScore(new ResultListener() {
                        @Override
                        public void onResult(String result) {
                            UpdateUserScore(result);

                        }
                    });
                    OpenProfileFragment();
                    GetLeaderBoard();
                    GetFriends();
                }

                @Override
                public void onReject() {
                }
            });
            editDialog.show(getSupportFragmentManager(), "editDialog");
        }
    }

    public void ChooseExercise() {
        OpenChooseExerciseFragment();
    }

    public void OpenFollowerFragment() {
        lastPage = 4;
        backStackIndex += 1;
        Bundle args = new Bundle();
        followerFragment = new FollowerFragment();
        followerFragment.setArguments(args);
        GoToFragment("followerFragment", followerFragment);
    }

    public void OpenFriendFragment() {
        lastPage = 5;
        backStackIndex += 1;
        Bundle args = new Bundle();
        friendFragment = new FriendFragment();
        friendFragment.setArguments(args);
        GoToFragment("friendFragment", friendFragment);
    }

    /**
     * level and mode reach ExerciseFragment through its Bundle.
     */
    public void OpenExerciseFragment(int level, int mode) {
        lastPage = 2;
        backStackIndex += 1;
        Bundle args = new Bundle();
        args.putInt("level", level);
        args.putInt("mode", mode);
        exerciseFragment = new ExerciseFragment();
        exerciseFragment.setArguments(args);
        GoToFragment("exerciseFragment", exerciseFragment);
    }

    public void OpenChooseExerciseFragment() {
        lastPage = 0;
        backStackIndex += 1;
        Bundle args = new Bundle();
        chooseExerciseFragment = new ChooseExerciseFragment();
        chooseExerciseFragment.setArguments(args);
        GoToFragment("chooseExerciseFragment", chooseExerciseFragment);
    }

    /**
     * The chosen level reaches ChooseModeFragment through its Bundle.
     */
    public void OpenChooseModeFragment(int level) {
        lastPage = 3;
        backStackIndex += 1;
        Bundle args = new Bundle();
        args.putInt("level", level);
        chooseModeFragment = new ChooseModeFragment();
        chooseModeFragment.setArguments(args);
        GoToFragment("chooseModeFragment", chooseModeFragment);
    }

    /**
     * Opens another user's profile with the given friends and followers strings and that user's
     * figures; lastPage is left as it was.
     */
    public void OpenProfileFragment(String friends, String followers, String name, String token, int rank, int score, int level, boolean isAdded, boolean fromFollower) {
        backStackIndex += 1;
        Bundle args = new Bundle();
        args.putString("friends", friends);
        args.putString("followers", followers);
        args.putString("name", name);
        args.putString("token", token);
        args.putInt("rank", rank);
        args.putInt("score", score);
        args.putInt("level", level);
        args.putBoolean("added", isAdded);
        args.putBoolean("fromFollower", fromFollower);
        userProfileFragment = new UserProfileFragment();
        userProfileFragment.setArguments(args);
        GoToFragment("userProfileFragment", userProfileFragment);
    }


    /**
     * Shows a fragment in the container. Empty container: replace. Tag not yet present: the
     * current fragment is hidden and the new one added over it, so the hidden one keeps its state
     * for popBackStack. Tag already present: replace, which removes every fragment in the
     * container before adding. Each case goes on the back stack and runs at once;
     * commitAllowingStateLoss avoids an exception after state is saved.
     */
    public void GoToFragment(String tag, Fragment newFragment) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (currentFragment == null) {
            trans.replace(R.id.fragmentContainer, newFragment, tag);
            trans.addToBackStack(null);
            trans.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        } else {
            Fragment taggedFragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (taggedFragment == null) {
                trans.hide(currentFragment);
                trans.add(R.id.fragmentContainer, newFragment, tag);
                trans.addToBackStack(null);
                trans.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            } else {
                trans.replace(R.id.fragmentContainer, newFragment, tag);
                trans.addToBackStack(null);
                trans.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }

        }
        // The container is shown in every case, which is what onBackPressed uses to tell a stacked
        // screen from home.
        findViewById(R.id.fragmentContainer).setVisibility(View.VISIBLE);
    }


    /**
     * Back from home exits only on a second press within 5 seconds. The first press shows a toast
     * and sets backPressCount to 1, and a delayed task sets it back to 0.
     */
    public void ExitApp() {
        if (backPressCount == 1) {
            finish();

        } else {
            backPressCount += 1;
            Toast.makeText(MainActivity.this, R.string.exit, Toast.LENGTH_LONG).show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressCount = 0;
                }
            }, 5000);
        }


    }

    @Override
    public void onBackPressed() {
        if (findViewById(R.id.fragmentContainer).getVisibility() == View.GONE) {
            ExitApp();
        } else {
            GoBack();
        }
    }

    /**
     * Steps back one screen. With the game or exercise on top an AdDialog opens first, and only
     * its accept broadcasts resetGame and moves back. backStackIndex above 1 pops one transaction,
     * 1 shows home, 0 does nothing. Choose exercise (1), choose mode (2), exercise (3) take three
     * backs to reach home.
     */
    public void GoBack() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (currentFragment != null && (currentFragment.getTag().equals("gameFragment") || currentFragment.getTag().equals("exerciseFragment"))) {
            AdDialog adDialog = AdDialog.newInstance();
            // The AdDialog covers the whole screen without a title bar.
            adDialog.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            adDialog.SetListener(new AdDialog.OnSetClickListener() {
                @Override
                public void onAccept() {
                    Intent actionIntent = new Intent("actionIntent");
                    actionIntent.putExtra("action", "resetGame");
                    sendBroadcast(actionIntent);
                    if (backStackIndex > 1) {
                        backStackIndex -= 1;
                        getSupportFragmentManager().popBackStack();
                    } else if (backStackIndex == 1)
                        OpenHomeFragment();

                }
            });
            adDialog.show(getSupportFragmentManager(), "adDialog");
        } else {
            if (backStackIndex > 1) {
                backStackIndex -= 1;
                getSupportFragmentManager().popBackStack();
            } else if (backStackIndex == 1)
                OpenHomeFragment();
        }
    }

    /**
     * Stops the exerciseRunnable loop so it does not keep posting after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        exerciseHandler.removeCallbacks(exerciseRunnable);
    }

    /**
     * Pairs with registerReceiver in onResume: each resume registers once and each pause
     * unregisters once.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        // Listens for the system connectivity change action by its name.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(receiver, intentFilter);
    }

    //sessionDepth counts started activities so the app knows when it goes to the background
    @Override
    protected void onStart() {
        super.onStart();
        sessionDepth++;
        // Only a move from 0 to 1 reloads the user and screen and re-enables server callbacks.
        if (sessionDepth == 1) {
            appActive = true;
            UpdateUserInfo(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Never goes below 0; reaching 0 disables server callbacks and resets alreadyChecked.
        if (sessionDepth > 0)
            sessionDepth--;
        if (sessionDepth == 0) {
            appActive = false;
            alreadyChecked = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only when LoginActivity returns logged_in as true. UpdateUserInfo(true) lets
        // GetLoggedInUserInfo open the edit dialog, and both leaderboards are fetched again.
        if (requestCode == LOGIN_CODE && data != null && data.getBooleanExtra("logged_in", false)) {
            UpdateUserInfo(true);
            GetLeaderBoard();
            GetFriends();
        }
    }

    /**
     * Receives a raw server reply; "" is passed when there is no user or no data, depending on the
     * caller.
     */
    public interface ResultListener {
        void onResult(String result);
    }

    /**
     * Receives the rank replies for a user's friends and followers; either may be "" when that
     * part is missing.
     */
    public interface ProfileListener {
        void onResult(String friendRanks, String followerRanks);
    }

    /**
     * Reports whether a reply arrived and was handled.
     */
    public interface OkayListener {
        void onResult(boolean isOkay);
    }

    /**
     * Refreshes server data when connectivity returns: the first connected broadcast is skipped,
     * and each later one re-runs the same chain as OpenHomeFragment after a server sync.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // The networkInfo extra may be missing; only a fully connected state triggers
                // work.
                NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
                if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    if (firstNetwork) {
                        firstNetwork = false;
                    } else {
                        GetLoggedInUserInfo(false);
                        GetUserScore(new ResultListener() {
                            @Override
                            public void onResult(String result) {
                                UpdateUserScore(result);
                                GetLeaderBoard();
                                GetFriends();
                            }
                        });
                    }
                }
            }

        }

    }


    /**
     * Replaces the repeating leader check: any earlier PendingIntent for LeaderReceiver is
     * cancelled, then a new wake-up alarm fires now and every 5 hours, 5 * 3600 * 1000 =
     * 18,000,000 ms.
     */
    public void StartLeaderService() {
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent i = new Intent(this, LeaderReceiver.class);
            // FLAG_UPDATE_CURRENT returns the matching PendingIntent or makes one, which is then
            // cancelled together with its alarm.
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pi);
            pi.cancel();
        } catch (NullPointerException e) {

        }
        //5 hrs
        Intent myIntent = new Intent(this, LeaderReceiver.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
        Calendar calendar = Calendar.getInstance();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 5 * 3600 * 1000, pendingIntent);
    }

    /**
     * Same replacement for NotificationReceiver, first due at 17:00:00 today and then every 48
     * hours, 172,800,000 ms, which still fits in an int. When 17:00 has already passed,
     * AlarmManager fires the first alarm right away.
     */
    public void StartNotificationService() {
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent i = new Intent(this, NotificationReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pi);
            pi.cancel();
        } catch (NullPointerException e) {

        }
        //48 hrs
        Intent myIntent = new Intent(this, NotificationReceiver.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 17);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 48 * 3600 * 1000, pendingIntent);
    }

    /**
     * Posts one of four fact strings, picked at random, through NotifyApp.
     */
    public static class NotificationReceiver extends BroadcastReceiver {
        Methods methods = new Methods();
        List<Integer> facts = Arrays.asList(R.string.fact_1, R.string.fact_2, R.string.fact_3, R.string.fact_4);

        @Override
        public void onReceive(Context context, Intent intent) {
            Random random = new Random();
            // nextInt(size) gives an index from 0 to 3 for the four facts.
            int id = random.nextInt(facts.size());
            NotifyApp(context, context.getString(facts.get(id)));
        }

        /**
         * Shows a fact notification only when IS_FOREGROUND is false (it defaults to true, so a
         * missing key blocks it) and at least two days passed since the last one. A notification
         * sent 30 hours ago puts the next allowed time 18 hours ahead, so this one is skipped.
         */
        void NotifyApp(final Context context, String text) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
            String lastNotifTime = SP.getString("LAST_NOTIF_TIME", "");
            boolean passedDays = true;
            if (!lastNotifTime.equals("")) {
                // The stored time is parsed with the same pattern calendarToString writes below;
                // two days are added and the result compared with now.
                Date lastTime = methods.StringDateToDate(lastNotifTime, "MM/dd/yyyy HH:mm:ss a");
                Calendar lastCalendar = Calendar.getInstance();
                lastCalendar.setTime(lastTime);
                lastCalendar.add(Calendar.DAY_OF_MONTH, 2);
                Calendar nowCalendar = Calendar.getInstance();
                if (lastCalendar != null) {
                    if (lastCalendar.getTime().after(nowCalendar.getTime())) {
                        passedDays = false;
                    }
                }
            }
            // The send time is saved before building, so the two-day gap starts from this
            // notification.
            if (!SP.getBoolean("IS_FOREGROUND", true) && passedDays) {
                SharedPreferences.Editor editor = SP.edit();
                editor.putString("LAST_NOTIF_TIME", methods.calendarToString(Calendar.getInstance(), "MM/dd/yyyy HH:mm:ss a"));
                editor.apply();
                // From API 26 a channel has to exist before posting; creating one again with an
                // existing id keeps the existing channel.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String CHANNEL_ID = context.getString(R.string.default_notification_channel_id);
                    CharSequence name = context.getString(R.string.default_notification_channel_name);
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);
                }
                // Texts are drawn into bitmaps with the bundled font file and set on image views
                // of the custom layout.
                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
                contentView.setImageViewBitmap(R.id.notifTitle, methods.getFontBitmap(context, context.getString(R.string.fact_math),
                        ContextCompat.getColor(context, R.color.darkText), 14, "iranyekanregular.ttf"));
                contentView.setImageViewBitmap(R.id.notifText, methods.getFontBitmap(context, text,
                        ContextCompat.getColor(context, R.color.grayText), 13, "iranyekanregular.ttf"));
                Intent notificationIntent = new Intent(context, MainActivity.class);
                // Tapping the notification opens MainActivity.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder builder = new Notification.Builder(context);
                builder.setSmallIcon(R.drawable.icon);
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);
                builder.setDefaults(Notification.DEFAULT_ALL);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    builder.setChannelId(context.getString(R.string.default_notification_channel_id));
                }
                // setCustomContentView exists from API 24; older versions use setContent.
                if (Build.VERSION.SDK_INT < 24)
                    builder.setContent(contentView);
                else
                    builder.setCustomContentView(contentView);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 8008 is shared with leader notifications, so a newer one replaces the one
                // shown.
                notificationManager.notify(8008, builder.build());
            }
        }
    }

    /**
     * On each alarm checks the global leader and, when the database holds a user, the top friend.
     */
    public static class LeaderReceiver extends BroadcastReceiver {
        Methods methods = new Methods();
        Classes classes = new Classes();
        /**
         * Picasso holds a target only weakly, so each avatar target is kept here until it is
         * answered; a collection before then would drop its notice.
         */
        static List<Target> targets = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            GetFirstLeaderBoard(context);
            try {
                DataBaseHelper DBHelper = new DataBaseHelper(context);
                DBHelper.opendatabase();
                Classes.User user = DBHelper.getUser();
                DBHelper.closeDatabase();
                if (user != null) {
                    GetFirstFriend(context, user.getUsertoken());
                }
            } catch (IOException | SQLiteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the leader notification when the app is not in the foreground. name has the form
         * avatar id, '|', display name, e.g. 7|abc; without a '|' avatar 1 is used. Picasso
         * fetches the avatar into a target that sets its circular bitmap on notifImage when
         * loaded.
         */
        void NotifyLeader(final Context context, final String name, String title, String desc, int score) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
            if (!SP.getBoolean("IS_FOREGROUND", true)) {

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String CHANNEL_ID = context.getString(R.string.default_notification_channel_id);
                    CharSequence channelName = context.getString(R.string.default_notification_channel_name);
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);
                }

                final RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_leader_layout);

                contentView.setImageViewBitmap(R.id.notifName, methods.getFontBitmap(context, title, ContextCompat.getColor(context, R.color.darkText), 14, "iranyekanregular.ttf"));
                contentView.setImageViewBitmap(R.id.notifDesc,
                        methods.getFontBitmap(context, desc, ContextCompat.getColor(context, R.color.grayText), 13, "iranyekanregular.ttf"));
                contentView.setImageViewBitmap(R.id.notifScoreTitle,
                        methods.getFontBitmap(context, context.getString(R.string.high_score), ContextCompat.getColor(context, R.color.grayText),
                                11, "iranyekanregular.ttf"));
                contentView.setImageViewBitmap(R.id.notifScore,
                        methods.getFontBitmap(context, methods.ReplaceNumber(String.valueOf(score)), ContextCompat.getColor(context, R.color.darkText),
                                14, "iranyekanregular.ttf"));
                String[] parts = name.split("\\|");
                int imageId = 1;
                if (parts.length > 1)
                    imageId = Integer.parseInt(parts[0]);
                // The overlay image is the m0 drawable cut into a circle.
                contentView.setImageViewBitmap(R.id.notifImageOverlay, methods.getCircleBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.m0)));

                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        contentView.setImageViewBitmap(R.id.notifImage, methods.getCircleBitmap(bitmap));
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                Picasso.with(context).load(context.getString(R.string.domain) + context.getString(R.string.avatar_url) + imageId + ".png").placeholder(R.drawable.image_0).into(target);
                Intent notificationIntent = new Intent(context, MainActivity.class);
                final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                final Notification.Builder builder = new Notification.Builder(context);
                builder.setSmallIcon(R.drawable.icon);
                builder.setAutoCancel(true);
                builder.setDefaults(Notification.DEFAULT_ALL);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    builder.setChannelId(context.getString(R.string.default_notification_channel_id));
                }
                builder.setContentIntent(pendingIntent);
                if (Build.VERSION.SDK_INT < 24)
                    builder.setContent(contentView);
                else
                    builder.setCustomContentView(contentView);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(8008, builder.build());
            }
        }

        /**
         * Fetches only the top entry (limit=1) and compares it with the last known leader; the
         * user's own lead is ignored. A new token is saved and notified as a new leader; the same
         * token with a higher high score, e.g. 320 over a stored 300, is saved and notified as a
         * new record. An empty highscore array throws at index 0 and is only logged.
         */
        void GetFirstLeaderBoard(final Context context) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored user token is sent as ud and used to skip notices about the user's own
            // lead.
            String ud = SP.getString("USER_TOKEN", "");
            final String lastLeaderToken = SP.getString("LAST_LEADER_TOKEN", "");
            final int lastLeaderScore = SP.getInt("LAST_LEADER_SCORE", 0);
            final SharedPreferences.Editor editor = SP.edit();
            HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                @Override
                public void onFinished(String result) {
                    if (!result.equals("")) {
                        try {
                            JSONObject mainObject = new JSONObject(result);
                            JSONArray table = mainObject.getJSONArray("highscore");
                            JSONObject item = table.getJSONObject(0);
                            int high = 0;
                            if (item.has("high"))
                                high = item.getInt("high");
                            final Classes.LeaderBoard firstLeader = classes.new LeaderBoard(item.getString("token"), item.getString("name"), item.getInt("level"),
                                    item.getInt("score"), high, false);
                            if (!firstLeader.getToken().equals(ud)) {
                                if (!firstLeader.getToken().equals(lastLeaderToken)) {
                                    editor.putString("LAST_LEADER_TOKEN", firstLeader.getToken());
                                    editor.putInt("LAST_LEADER_SCORE", firstLeader.getHigh());
                                    editor.apply();
                                    // Splits the stored name: 7|abc gives name abc and avatar 7; a
                                    // plain name keeps avatar 1.
                                    String[] parts = firstLeader.getName().split("\\|");
                                    String name;
                                    int imageId = 1;
                                    if (parts.length > 1) {
                                        name = parts[1];
                                        imageId = Integer.parseInt(parts[0]);
                                    } else
                                        name = parts[0];
                                    String title = name + " " + context.getString(R.string.new_leader);
                                    String desc = context.getString(R.string.new_leader_desc);
                                    final int finalImageId = imageId;
                                    // The notification is posted only after the avatar loads, and
                                    // the bitmap is cached as image_<id>.ini first; a failed load
                                    // posts nothing and only releases the target.
                                    Target target = new Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            targets.remove(this);
                                            methods.writeToFile("image_" + finalImageId + ".ini", methods.BitmapToString(bitmap), context);
                                            NotifyLeader(context, firstLeader.getName(), title, desc, firstLeader.getHigh());
                                        }

                                        @Override
                                        public void onBitmapFailed(Drawable errorDrawable) {
                                            targets.remove(this);
                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                        }
                                    };
                                    targets.add(target);
                                    Picasso.with(context).load(context.getString(R.string.domain) + context.getString(R.string.avatar_url) + imageId + ".png").placeholder(R.drawable.image_0).into(target);
                                } else {
                                    // Same leader: notify only if its high score rose; an equal or
                                    // lower score changes nothing.
                                    if (firstLeader.getHigh() > lastLeaderScore) {
                                        editor.putString("LAST_LEADER_TOKEN", firstLeader.getToken());
                                        editor.putInt("LAST_LEADER_SCORE", firstLeader.getHigh());
                                        editor.apply();
                                        String[] parts = firstLeader.getName().split("\\|");
                                        String name;
                                        int imageId = 1;
                                        if (parts.length > 1) {
                                            name = parts[1];
                                            imageId = Integer.parseInt(parts[0]);
                                        } else
                                            name = parts[0];
                                        String title = name + " " + context.getString(R.string.new_record_leader);
                                        String desc = context.getString(R.string.new_record_desc);
                                        final int finalImageId = imageId;
                                        Target target = new Target() {
                                            @Override
                                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                targets.remove(this);
                                                methods.writeToFile("image_" + finalImageId + ".ini", methods.BitmapToString(bitmap), context);
                                                NotifyLeader(context, firstLeader.getName(), title, desc, firstLeader.getHigh());
                                            }

                                            @Override
                                            public void onBitmapFailed(Drawable errorDrawable) {
                                                targets.remove(this);
                                            }

                                            @Override
                                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                                            }
                                        };
                                        targets.add(target);
                                        Picasso.with(context).load(context.getString(R.string.domain) + context.getString(R.string.avatar_url) + imageId + ".png").placeholder(R.drawable.image_0).into(target);
                                    }
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            httpAsync.execute(context.getString(R.string.domain) + "app_upload/applications/userexperience/api/v2/",
                    "limit=1&call=highscore&ud=" + ud + "&token=" + context.getString(R.string.app_id));
        }

        /**
         * Fetches the user's friends, ranks them together with the stored user token, caches the
         * ranks as friendranks.ini, sorts them and checks the first entry against
         * LAST_FRIEND_TOKEN and LAST_FRIEND_SCORE with the same new-leader and new-record rules as
         * GetFirstLeaderBoard. A status other than ok stops after the first request.
         */
        void GetFirstFriend(final Context context, final String userToken) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
            // ud from preferences leads the users list and is compared with the top friend;
            // userToken from the database identifies the user in both requests.
            final String ud = SP.getString("USER_TOKEN", "");
            final String lastLeaderToken = SP.getString("LAST_FRIEND_TOKEN", "");
            final int lastLeaderScore = SP.getInt("LAST_FRIEND_SCORE", 0);
            final SharedPreferences.Editor editor = SP.edit();
            HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                @Override
                public void onFinished(String result) {
                    if (!result.equals("")) {
                        try {
                            final List<Classes.Friend> friendList = new ArrayList<>();
                            final List<Classes.LeaderBoard> friendLeaderBoards = new ArrayList<>();
                            JSONObject mainObject = new JSONObject(result);
                            if (mainObject.getString("status").equals("ok")) {
                                String users = ud + ",";
                                JSONArray friends = mainObject.getJSONArray("friends");

                                for (int i = 0; i < friends.length(); i++) {
                                    JSONObject item = friends.getJSONObject(i);
                                    friendList.add(classes.new Friend(item.getString("token"), item.getString("user")));
                                    users += item.getString("token") + ",";
                                }
                                if (!users.equals("")) {
                                    users = users.substring(0, users.length() - 1);
                                    HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                                        @Override
                                        public void onFinished(String result) {
                                            if (!result.equals("")) {
                                                // Caching here lets the next UpdateUserInfo replay
                                                // the friend ranking fetched in the background.
                                                methods.writeToFile("friendranks.ini", result, context);
                                                if (!result.equals("")) {
                                                    try {
                                                        JSONArray table = new JSONObject(result).getJSONArray("highscore");
                                                        for (int i = 0; i < table.length(); i++) {
                                                            JSONObject item = table.getJSONObject(i);
                                                            int high = 0;
                                                            if (item.has("high"))
                                                                high = item.getInt("high");
                                                            friendLeaderBoards.add(classes.new LeaderBoard(item.getString("token"), item.getString("name"), item.getInt("level"),
                                                                    item.getInt("score"), high, true));
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Sorted with LeaderBoard's own ordering; the first
                                                    // entry is taken as the top friend.
                                                    Collections.sort(friendLeaderBoards);
                                                    if (friendLeaderBoards.size() > 0) {
                                                        final Classes.LeaderBoard firstLeader = friendLeaderBoards.get(0);
                                                        // Nothing is posted when the user leads the friend
                                                        // ranking.
                                                        if (!firstLeader.getToken().equals(ud)) {
                                                            if (!firstLeader.getToken().equals(lastLeaderToken)) {
                                                                editor.putString("LAST_FRIEND_TOKEN", firstLeader.getToken());
                                                                editor.putInt("LAST_FRIEND_SCORE", firstLeader.getHigh());
                                                                editor.apply();
                                                                String[] parts = firstLeader.getName().split("\\|");
                                                                String name;
                                                                int imageId = 1;
                                                                if (parts.length > 1) {
                                                                    name = parts[1];
                                                                    imageId = Integer.parseInt(parts[0]);
                                                                } else
                                                                    name = parts[0];
                                                                String title = name + " " + context.getString(R.string.new_leader);
                                                                String desc = context.getString(R.string.new_leader_desc);
                                                                // In the new-leader case the notification follows a
                                                                // successful avatar load without caching the image.
                                                                Target target = new Target() {
                                                                    @Override
                                                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                                        targets.remove(this);
                                                                        NotifyLeader(context, firstLeader.getName(), title, desc, firstLeader.getHigh());
                                                                    }

                                                                    @Override
                                                                    public void onBitmapFailed(Drawable errorDrawable) {
                                                                        targets.remove(this);
                                                                    }

                                                                    @Override
                                                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                                    }
                                                                };
                                                                targets.add(target);
                                                                Picasso.with(context).load(context.getString(R.string.domain) + context.getString(R.string.avatar_url) + imageId + ".png").placeholder(R.drawable.image_0).into(target);
                                                            } else {
                                                                if (firstLeader.getHigh() > lastLeaderScore) {
                                                                    editor.putString("LAST_FRIEND_TOKEN", firstLeader.getToken());
                                                                    editor.putInt("LAST_FRIEND_SCORE", firstLeader.getHigh());
                                                                    editor.apply();
                                                                    String[] parts = firstLeader.getName().split("\\|");
                                                                    String name;
                                                                    int imageId = 1;
                                                                    if (parts.length > 1) {
                                                                        name = parts[1];
                                                                        imageId = Integer.parseInt(parts[0]);
                                                                    } else
                                                                        name = parts[0];
                                                                    String title = name + " " + context.getString(R.string.new_record_leader);
                                                                    String desc = context.getString(R.string.new_record_desc);
                                                                    final int finalImageId = imageId;
                                                                    // In the new-record case the avatar is cached as
                                                                    // image_<id>.ini before the notification is posted.
                                                                    Target target = new Target() {
                                                                        @Override
                                                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                                            targets.remove(this);
                                                                            methods.writeToFile("image_" + finalImageId + ".ini", methods.BitmapToString(bitmap), context);
                                                                            NotifyLeader(context, firstLeader.getName(), title, desc, firstLeader.getHigh());
                                                                        }

                                                                        @Override
                                                                        public void onBitmapFailed(Drawable errorDrawable) {
                                                                            targets.remove(this);
                                                                        }

                                                                        @Override
                                                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                                        }
                                                                    };
                                                                    targets.add(target);
                                                                    Picasso.with(context).load(context.getString(R.string.domain) + context.getString(R.string.avatar_url) + imageId + ".png").placeholder(R.drawable.image_0).into(target);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });
                                    httpAsync.execute(context.getString(R.string.domain) + "app_upload/applications/userexperience/api/v2/",
                                            "call=highscore&ud=" + userToken + "&token=" + context.getString(R.string.app_id) + "&users=" + users);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            httpAsync.execute(context.getString(R.string.domain) + "app_upload/applications/games/API/followers/", "ud=" + userToken);
        }

    }
}
