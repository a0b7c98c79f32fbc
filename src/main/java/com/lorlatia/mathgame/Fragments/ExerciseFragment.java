/*
 * Runs a practice set of yes-or-no arithmetic checks. StartSet resets the tally and asks a
 * question. Each tap of the right or wrong button goes through Answer, which scores it against
 * Question.right and then either asks the next question or, on the SET_SIZE-th answer, calls
 * EndSet. EndSet swaps the question area for the result area; with a logged-in user it asks
 * MainActivity for experience and passes the reply to UpdateUserScore. The again button and the
 * resetGame broadcast both restart through StartSet, and the receiver registered in onCreateView
 * is removed in onDestroy.
 */
package com.lorlatia.mathgame.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlatia.mathgame.ApplicationData;
import com.lorlatia.mathgame.MainActivity;
import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

import java.util.Random;

/**
 * Untimed practice of one operation ("level" 1 to 4) at one size of numbers ("mode" 1 to 3). After
 * a set of SET_SIZE answers the tally is shown and reported to the server.
 */
public class ExerciseFragment extends Fragment
{
    /**
     * Answers in one set.
     */
    static final int SET_SIZE = 10;

    ApplicationData applicationData;
    Methods methods = new Methods();
    Random random = new Random();

    TextView questionText,rightCount,wrongCount;
    TextView rightBtn,wrongBtn;
    TextView resultRight,resultWrong,againBtn,backBtn;
    LinearLayout exerciseHolder,resultHolder;

    Question question;
    /**
     * Read once from the arguments in onCreateView and passed to every Question, so they stay
     * fixed for the life of the fragment.
     */
    int level, mode;
    /**
     * Answers counted in the current set. Answer checks their sum before and after counting, so it
     * never passes SET_SIZE.
     */
    int right = 0;
    int wrong = 0;

    //Receiver for the reset sent by MainActivity.GoBack
    BroadcastReceiver actionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The same "actionIntent" also carries other actions, such as showKeyboard from
            // IntroActivity, so only resetGame is acted on.
            if("resetGame".equals(intent.getStringExtra("action")))
                StartSet();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.exercise_fragment, container, false);

        questionText = view.findViewById(R.id.questionText);
        rightCount = view.findViewById(R.id.rightCount);
        wrongCount = view.findViewById(R.id.wrongCount);
        rightBtn = view.findViewById(R.id.rightBtn);
        wrongBtn = view.findViewById(R.id.wrongBtn);
        exerciseHolder = view.findViewById(R.id.exerciseHolder);
        resultHolder = view.findViewById(R.id.resultHolder);
        resultRight = view.findViewById(R.id.resultRight);
        resultWrong = view.findViewById(R.id.resultWrong);
        againBtn = view.findViewById(R.id.againBtn);
        backBtn = view.findViewById(R.id.backBtn);

        // The cast reaches the shared user field that EndSet checks.
        applicationData = (ApplicationData) getActivity().getApplication();

        level = getArguments().getInt("level");
        mode = getArguments().getInt("mode");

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
                StartSet();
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

        // The views must be found first, since StartSet writes to them at once.
        StartSet();

        return view;
    }

    /**
     * Clears the tally and shows the first question of a new set.
     */
    public void StartSet()
    {
        right = 0;
        wrong = 0;
        // The result area is hidden again because a restart can come from the result screen
        // through the again button.
        resultHolder.setVisibility(View.GONE);
        exerciseHolder.setVisibility(View.VISIBLE);
        NextQuestion();
        UpdateTexts();
    }

    void NextQuestion()
    {
        question = new Question(random, level, mode);
        questionText.setText(methods.ReplaceNumber(question.GetText()));
    }

    void UpdateTexts()
    {
        rightCount.setText(methods.ReplaceNumber(String.valueOf(right)));
        wrongCount.setText(methods.ReplaceNumber(String.valueOf(wrong)));
    }

    /**
     * saidRight is true for the "right" button. Ignored once the set is complete.
     */
    void Answer(boolean saidRight)
    {
        // Ignores taps after the set ends, for example a second quick tap after the tenth answer
        // has already shown the result.
        if(right+wrong>=SET_SIZE)
            return;

        // A tap scores as right when it matches whether the shown result is true. Tapping wrong on
        // "3 + 4 = 8" counts as right.
        if(saidRight==question.right)
            right++;
        else
            wrong++;
        UpdateTexts();

        // With SET_SIZE 10, the answer that brings right+wrong to 10 ends the set instead of
        // asking an eleventh question.
        if(right+wrong>=SET_SIZE)
            EndSet();
        else
            NextQuestion();
    }

    /**
     * Shows the tally and, for a logged-in player, reports the exercise.
     */
    void EndSet()
    {
        resultRight.setText(methods.ReplaceNumber(String.valueOf(right)));
        resultWrong.setText(methods.ReplaceNumber(String.valueOf(wrong)));
        exerciseHolder.setVisibility(View.GONE);
        resultHolder.setVisibility(View.VISIBLE);

        // Without a user no request is made and the tally is only shown.
        if(applicationData.user!=null)
        {
            final MainActivity activity = (MainActivity) getActivity();
            // Unlike the game, the exercise passes -1 in place of a score.
            activity.GetExperience("exercise", -1, new MainActivity.ResultListener()
            {
                @Override
                public void onResult(String result)
                {
                    activity.UpdateUserScore(result);
                }
            });
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(actionReceiver);
    }
}
