/*
 * Builds the player's profile screen from MainActivity's game list and the shared application
 * data. onCreateView binds the views and buttons and fills in the name, image, e-mail and level,
 * or placeholder text for anonymous users. It then walks the games twice: the first pass totals
 * scores, mistakes, correctness and records and counts games per hour of day, and the second adds
 * another count for each game that beats the average score. The totals become the displayed
 * averages and progress bars, and the hour with the highest weighted count is shown as the best
 * time to play.
 */
package com.lorlatia.mathgame.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlatia.custom.CustomProgressBar;
import com.lorlatia.mathgame.ApplicationData;
import com.lorlatia.mathgame.Classes;
import com.lorlatia.mathgame.MainActivity;
import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ProfileFragment extends Fragment {

    ApplicationData applicationData;

    ImageView playerImage;
    ImageView playerImageMouth;

    TextView backBtn;
    TextView editBtn;
    TextView playerName;
    TextView playerUsername;
    TextView level,levelOverlay,levelIcon;
    TextView recordGameCount;
    TextView scoreAverage;
    TextView mistakeAverage;
    TextView bestTimeValue;
    TextView bestTimeDesc;

    CustomProgressBar correctProgress;
    CustomProgressBar scoreProgress;
    CustomProgressBar timeProgress;

    Methods methods=new Methods();

    List<Classes.Game> games=new ArrayList<>();

    /**
     * Running sums and counts filled by the first loop. Each average is the sum divided by the
     * count in integer division, so fractions are dropped.
     */
    int recordCount=0;
    int scoreSum=0;
    int scoreCount=0;
    int mistakeSum=0;
    int mistakeCount=0;
    int correctCount=0;
    int correctSum=0;

    /**
     * One slot per hour of the day, indexed by Calendar.HOUR_OF_DAY from 0 to 23. The list is
     * fixed-size because it comes from Arrays.asList, so the code only ever uses set on it, never
     * add.
     */
    List<Integer> dayValues= Arrays.asList(0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.profile_fragment, container, false);

        //Connect UI with object
        playerName= view.findViewById(R.id.playerName);
        playerUsername= view.findViewById(R.id.playerUsername);
        editBtn= view.findViewById(R.id.editBtn);
        level= view.findViewById(R.id.playerLevel);
        levelIcon= view.findViewById(R.id.playerLevelIcon);
        levelOverlay= view.findViewById(R.id.playerLevelOverlay);
        playerImage= view.findViewById(R.id.playerImage);
        playerImageMouth= view.findViewById(R.id.playerImageMouth);
        recordGameCount= view.findViewById(R.id.recordGameCount);
        scoreAverage= view.findViewById(R.id.scoreAverage);
        mistakeAverage= view.findViewById(R.id.mistakeAverage);
        bestTimeValue= view.findViewById(R.id.bestTimeValue);
        bestTimeDesc= view.findViewById(R.id.bestTimeDesc);


        correctProgress= view.findViewById(R.id.correctProgress);
        scoreProgress= view.findViewById(R.id.scoreProgress);
        timeProgress= view.findViewById(R.id.timeProgress);




        applicationData =(ApplicationData) getActivity().getApplication();
        backBtn = view.findViewById(R.id.backBtn);

        //Get game data from main activity
        games=new ArrayList<>(((MainActivity)getActivity()).gameList);

        timeProgress.setTextSize(0.4f);

        //Button Actions
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).GoBack();
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).OpenEditDialog();
            }
        });

        //Description with color
        String text=getString(R.string.best_time_desc);
        Spannable spannable= new SpannableString(text);
        // Colors only the first character (span 0 to 1) of the best-time description with the
        // primary color.
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorPrimary)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bestTimeDesc.setText(spannable, TextView.BufferType.SPANNABLE);

        //Set texts
        playerName.setText(applicationData.userName);
        methods.PopulateImage(getActivity(), applicationData.userImage, playerImage);

        //If user is on Anonymous mode
        if(applicationData.user==null){
            // Anonymous users keep the level text from the layout and only get the trophy color.
            // The level icon and overlay colors are set only for signed-in users, from
            // MainActivity.GetLevelColor for their level.
            playerUsername.setText(getString(R.string.not_entered));
            level.setTextColor(ContextCompat.getColor(getActivity(),R.color.trophyColor));
        }else{
            playerUsername.setText(applicationData.user.getUsermail());
            level.setTextColor(ContextCompat.getColor(getActivity(),R.color.white));
            level.setText(methods.ReplaceNumber(String.valueOf(applicationData.userScore.getLevel())));
            levelIcon.setTextColor(ContextCompat.getColor(getActivity(),((MainActivity)getActivity()).GetLevelColor(applicationData.userScore.getLevel())));
            levelOverlay.setTextColor(ContextCompat.getColor(getActivity(),((MainActivity)getActivity()).GetLevelColor(applicationData.userScore.getLevel())));
        }

        //Loop through played games
        for(int i=0;i<games.size();i++){

            /*
            In loop it collects sums and counts,
            averages are sum divided by count for each item
             */

            //Score
            scoreSum=scoreSum+games.get(i).getScore();
            scoreCount++;
            mistakeSum=mistakeSum+games.get(i).getMistakes();
            mistakeCount++;

            //Correct
            if(games.get(i).getScore()!=0){
                // Gives the percentage of the score not lost to mistakes, in integer math: a score
                // of 8 with 2 mistakes adds (6*100)/8 = 75. A zero score adds 0 but is still
                // counted, which lowers the average, and more mistakes than score adds a negative
                // value.
                correctSum=correctSum+(((games.get(i).getScore()-games.get(i).getMistakes())*100)/games.get(i).getScore());
            }else{
                correctSum=correctSum+0;
            }

            correctCount++;

            //Convert date
            Date date=methods.StringDateToDate(games.get(i).getDate(),"MM/dd/yyyy HH:mm:ss a");
            // The stored date string is converted using the "MM/dd/yyyy HH:mm:ss a" pattern, and
            // its hour of day selects the slot to increment.
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(date);

            //increase hour count
            dayValues.set(calendar.get(Calendar.HOUR_OF_DAY),dayValues.get(calendar.get(Calendar.HOUR_OF_DAY))+1);

            //High score
            if(games.get(i).getRecord()==1){
                // Only games whose record field equals 1 count toward the displayed record total.
                recordCount++;
            }
        }

        //Populate Records
        recordGameCount.setText(methods.ReplaceNumber(String.valueOf(recordCount)));

        //Score convert and populate
        int scoreAvg=0;
        // The average is kept in scoreAvg because the second loop compares each game against it.
        // The score bar stays at 0 and only its text shows the average. With no games both fields
        // show 0.
        if(scoreCount!=0){
            scoreAvg=scoreSum/scoreCount;//Score average
            scoreAverage.setText(methods.ReplaceNumber(String.valueOf(scoreSum/scoreCount)));
            scoreProgress.setProgress(0); //Set progress 0
            scoreProgress.setText(methods.ReplaceNumber(String.valueOf(scoreAvg)));
        }else{
            scoreAverage.setText(methods.ReplaceNumber("0"));
            scoreProgress.setProgress(0);
        }

        //Loop for convert time counters better than average
        for(int i=0;i<games.size();i++){
            //If played game score is better than average then increase hour count from games
            if(games.get(i).getScore()>scoreAvg){

                //Convert date
                Date date=methods.StringDateToDate(games.get(i).getDate(),"MM/dd/yyyy HH:mm:ss a");
                // A game above the average adds a second count to its hour. For example, games at
                // 9:00 scoring 10 and 20 and one at 14:00 scoring 30 give an average of 20, so
                // hour 9 ends with 2 and hour 14 also ends with 2.
                Calendar calendar=Calendar.getInstance();
                calendar.setTime(date);

                dayValues.set(calendar.get(Calendar.HOUR_OF_DAY),dayValues.get(calendar.get(Calendar.HOUR_OF_DAY))+1);

            }
        }

        //Mistake populate
        if(mistakeCount!=0){
            mistakeAverage.setText(methods.ReplaceNumber(String.valueOf(mistakeSum/mistakeCount)));
        }else{
            mistakeAverage.setText(methods.ReplaceNumber("0"));
        }

        //Correct convert and populate
        if(correctCount!=0){
            // Averages the per-game percentages on a 0–100 bar. With no games the bar's max is 1
            // and its progress is 0, so it shows empty.
            int correctAvg=correctSum/correctCount; //Correct average
            correctProgress.setMax(100);
            correctProgress.setProgress(correctAvg);

        }else{
            correctProgress.setMax(1);
            correctProgress.setProgress(0);
        }


        //Best hour of day to play
        int bestTime=Collections.max(dayValues);
        // A maximum of 0 means no game was counted in any hour, so "no data" is shown instead of a
        // time.
        if(bestTime==0){
            bestTimeValue.setText(getString(R.string.no_data));
            timeProgress.setProgress(0);
        }else{
            if(dayValues.contains(bestTime)) {
                // indexOf returns the earliest hour among ties, so in the 2-to-2 tie between 9 and
                // 14 above, hour 9 is shown. The index is formatted through GetTimeString and then
                // ReplaceNumber.
                int index=dayValues.indexOf(bestTime);
                bestTimeValue.setText(methods.ReplaceNumber(methods.GetTimeString(index)));
                timeProgress.setProgress(0);
                timeProgress.setText(methods.ReplaceNumber(methods.GetTimeString(index)));
            }else{
                bestTimeValue.setText(getString(R.string.no_data));
                timeProgress.setProgress(0);
                timeProgress.setText("?");
            }
        }

        return view;
    }
}
