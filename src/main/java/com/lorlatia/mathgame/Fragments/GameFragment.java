/*
 * Plays a timed round of yes-or-no arithmetic checks. StartRound clears the state through
 * ClearRound and posts timeRunnable, which counts timeLeft down once a second and calls EndRound
 * at zero. While running is true, Answer scores each tap, changes the mouth image and asks a new
 * question. EndRound writes the game to the database, updates the stored preferences, has
 * MainActivity refresh and, for a logged-in user, report the score, then shows the result area.
 * The resetGame broadcast stops and clears the round without restarting the clock, and onDestroy
 * stops the clock and removes the receiver.
 */
package com.lorlatia.mathgame.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlatia.mathgame.ApplicationData;
import com.lorlatia.mathgame.Database.DataBaseHelper;
import com.lorlatia.mathgame.MainActivity;
import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

/**
 * A timed round: each right answer adds 1 to the score and each wrong one 1 to the mistakes until
 * the countdown ends. The round is then saved, the high score and game count raised, and a
 * logged-in player's score reported to the server.
 */
public class GameFragment extends Fragment
{
    /**
     * Length of a round in seconds.
     */
    static final int GAME_DURATION = 60;

    ApplicationData applicationData;
    Methods methods = new Methods();
    Random random = new Random();

    TextView questionText,timeText,scoreText,mistakeText;
    TextView rightBtn,wrongBtn;
    TextView resultScore,resultMistakes,resultBest,againBtn,backBtn;
    LinearLayout gameHolder,resultHolder;
    /**
     * playerImage shows the user's avatar. playerImageMouth starts as m5 and is swapped to m4
     * after a right answer and to m3 after a wrong one.
     */
    ImageView playerImage,playerImageMouth;

    Question question;
    int score = 0;
    int mistakes = 0;
    int timeLeft = GAME_DURATION;
    /**
     * True only from StartRound until the round ends or is cleared; Answer ignores taps while it
     * is false.
     */
    boolean running = false;

    //Receiver for the reset sent by MainActivity.GoBack
    BroadcastReceiver actionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if("resetGame".equals(intent.getStringExtra("action")))
                ClearRound();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.game_fragment, container, false);

        questionText = view.findViewById(R.id.questionText);
        timeText = view.findViewById(R.id.timeText);
        scoreText = view.findViewById(R.id.scoreText);
        mistakeText = view.findViewById(R.id.mistakeText);
        rightBtn = view.findViewById(R.id.rightBtn);
        wrongBtn = view.findViewById(R.id.wrongBtn);
        gameHolder = view.findViewById(R.id.gameHolder);
        resultHolder = view.findViewById(R.id.resultHolder);
        resultScore = view.findViewById(R.id.resultScore);
        resultMistakes = view.findViewById(R.id.resultMistakes);
        resultBest = view.findViewById(R.id.resultBest);
        againBtn = view.findViewById(R.id.againBtn);
        backBtn = view.findViewById(R.id.backBtn);
        playerImage = view.findViewById(R.id.playerImage);
        playerImageMouth = view.findViewById(R.id.playerImageMouth);

        applicationData = (ApplicationData) getActivity().getApplication();
        // The avatar is filled from applicationData.userImage once, when the view is built.
        methods.PopulateImage(getActivity(), applicationData.userImage, playerImage);

        rightBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Answer(true);
            }
        });

        wrongBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Answer(false);
            }
        });

        againBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                StartRound();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).GoBack();
            }
        });

        //Receive Action
        getActivity().registerReceiver(actionReceiver, new IntentFilter("actionIntent"));

        // The round starts as soon as the view exists, with no separate start button.
        StartRound();

        return view;
    }

    /**
     * A Handler built with no arguments posts to the looper of the thread that creates the
     * fragment.
     */
    Handler timeHandler = new Handler();
    /**
     * Ticks once a second and reposts itself until the time is up.
     */
    Runnable timeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The first tick comes one second after StartRound, so counting down from 60 reaches 0
            // on the sixtieth tick, about 60 seconds in.
            timeLeft--;
            timeText.setText(methods.ReplaceNumber(String.valueOf(timeLeft)));
            // Not reposting at zero ends the chain; EndRound also removes any pending tick.
            if(timeLeft<=0)
                EndRound();
            else
                timeHandler.postDelayed(timeRunnable,1000);
        }
    };

    /**
     * Clears the round, shows the first question and starts the clock.
     */
    public void StartRound()
    {
        // Clearing first removes any pending tick, so a restart never leaves two chains counting
        // down at double speed.
        ClearRound();
        running = true;
        timeHandler.postDelayed(timeRunnable,1000);
    }

    /**
     * Stops the clock and puts the screen back to an unplayed round (the clock is not restarted).
     */
    void ClearRound()
    {
        // Stopping the clock before resetting timeLeft keeps a pending tick from lowering the
        // fresh GAME_DURATION.
        timeHandler.removeCallbacks(timeRunnable);
        running = false;
        score = 0;
        mistakes = 0;
        timeLeft = GAME_DURATION;
        playerImageMouth.setImageResource(R.drawable.m5);
        resultHolder.setVisibility(View.GONE);
        gameHolder.setVisibility(View.VISIBLE);
        NextQuestion();
        UpdateTexts();
    }

    void NextQuestion()
    {
        // Any operation, one-digit operands.
        question = new Question(random, 1+random.nextInt(Question.OPERATORS.length), 1);
        questionText.setText(methods.ReplaceNumber(question.GetText()));
    }

    void UpdateTexts()
    {
        timeText.setText(methods.ReplaceNumber(String.valueOf(timeLeft)));
        scoreText.setText(methods.ReplaceNumber(String.valueOf(score)));
        mistakeText.setText(methods.ReplaceNumber(String.valueOf(mistakes)));
    }

    /**
     * saidRight is true for the "right" button. Ignored while no round is running.
     */
    void Answer(boolean saidRight)
    {
        if(!running)
            return;

        // Scores as right when the tap matches Question.right, for example tapping right on a
        // shown true result.
        if(saidRight==question.right)
        {
            score++;
            playerImageMouth.setImageResource(R.drawable.m4);
        }
        else
        {
            mistakes++;
            playerImageMouth.setImageResource(R.drawable.m3);
        }

        // Every tap, right or wrong, brings a new question, so a round has no fixed number of
        // questions.
        NextQuestion();
        UpdateTexts();
    }

    /**
     * Saves the game, raises HIGH_SCORE and GAME_COUNT, refreshes home, reports the score and
     * shows the result.
     */
    void EndRound()
    {
        timeHandler.removeCallbacks(timeRunnable);
        running = false;
        // If the fragment is no longer added, nothing is saved, reported or shown.
        if(!isAdded())
            return;

        final MainActivity activity = (MainActivity) getActivity();
        // The test is strictly greater, so tying the current best (25 against 25) is saved with
        // record 0 and does not rewrite HIGH_SCORE.
        int record = score>applicationData.highScore ? 1 : 0;

        try
        {
            DataBaseHelper DBHelper = new DataBaseHelper(activity);
            DBHelper.opendatabase();
            DBHelper.insertGame(score, mistakes, methods.calendarToString(Calendar.getInstance(), "MM/dd/yyyy HH:mm:ss a"), record);
            DBHelper.closeDatabase();
        }
        catch (IOException | SQLiteException e)
        {
            // A database failure is only logged; the preferences, the refresh and the report below
            // still run.
            e.printStackTrace();
        }

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = SP.edit();
        if(record==1)
            editor.putInt("HIGH_SCORE", score);
        // applicationData.gameCount already holds the larger of the stored count and the saved games.
        editor.putInt("GAME_COUNT", applicationData.gameCount+1);
        editor.apply();

        // These calls come after apply, which updates the in-memory preferences at once, so they
        // can read the new HIGH_SCORE and GAME_COUNT.
        activity.UpdateUserData();
        activity.GetGameList();

        if(applicationData.user!=null)
        {
            // The game reports its score, where the exercise passes -1.
            activity.GetExperience("game", score, new MainActivity.ResultListener()
            {
                @Override
                public void onResult(String result)
                {
                    activity.UpdateUserScore(result);
                    // The server may know a higher best than this device.
                    if(isAdded())
                        resultBest.setText(methods.ReplaceNumber(String.valueOf(applicationData.highScore)));
                }
            });
        }

        resultScore.setText(methods.ReplaceNumber(String.valueOf(score)));
        resultMistakes.setText(methods.ReplaceNumber(String.valueOf(mistakes)));
        // Shows the best known at this point; the server callback above may overwrite it later.
        resultBest.setText(methods.ReplaceNumber(String.valueOf(applicationData.highScore)));
        gameHolder.setVisibility(View.GONE);
        resultHolder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Removing the tick keeps timeRunnable from touching views or calling EndRound after the
        // fragment is gone.
        timeHandler.removeCallbacks(timeRunnable);
        running = false;
        // Pairs with the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(actionReceiver);
    }
}
