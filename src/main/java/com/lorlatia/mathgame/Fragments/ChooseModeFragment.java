/*
 * Shows three mode buttons for a level chosen earlier and, once one is tapped, hands the level and
 * mode to MainActivity to open an exercise. The click listeners and openExerciseRunnable share the
 * mode and modePicked fields. A click writes both fields and posts the runnable on openHandler.
 * About 1.5 seconds later the runnable clears modePicked and reads mode together with the level
 * from the arguments.
 */
package com.lorlatia.mathgame.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlatia.mathgame.MainActivity;
import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

/**
 * Screen for picking a mode, 1 to 3, for the level given in the "level" argument. The first tap
 * records the mode, shows mouth m0, dims the other two buttons to 30% alpha and opens the exercise
 * 1.5 seconds later.
 */
public class ChooseModeFragment extends Fragment
{
    TextView backBtn;
    Methods methods = new Methods();
    LinearLayout level1Btn,level2Btn,level3Btn;
    ImageView playerImage,playerImageMouth;
    /**
     * Holds the last tapped mode. Each listener writes it before posting the runnable, so the
     * runnable reads the mode of the tap that posted it.
     */
    int mode = 1;
    /**
     * Set by the first tap and cleared when the exercise opens, so further taps before then are
     * ignored.
     */
    boolean modePicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.choose_mode_fragment, container, false);

        level1Btn = view.findViewById(R.id.level1Btn);
        level2Btn = view.findViewById(R.id.level2Btn);
        level3Btn = view.findViewById(R.id.level3Btn);
        playerImage = view.findViewById(R.id.playerImage);
        playerImageMouth = view.findViewById(R.id.playerImageMouth);

        backBtn = view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).GoBack();
            }
        });

        // Same picture setup as the level screen; it also needs the host to be a MainActivity.
        methods.PopulateImage(getActivity(),((MainActivity)getActivity()).applicationData.userImage,playerImage);

        level1Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without this guard, a second tap inside the delay would change mode and post the
                // runnable again, so the exercise would open twice.
                if (modePicked)
                    return;
                modePicked = true;
                mode = 1;

                playerImageMouth.setImageResource(R.drawable.m0);

                // Only the two buttons that were not chosen are dimmed. Alpha is not restored in
                // this class, so they stay at 0.3 while this view exists.
                level2Btn.setAlpha(0.3f);
                level3Btn.setAlpha(0.3f);

                // The 1.5-second wait keeps the dimmed buttons and the m0 mouth on screen before
                // the exercise replaces this screen.
                openHandler.postDelayed(openExerciseRunnable,1500);
            }
        });

        level2Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (modePicked)
                    return;
                modePicked = true;
                mode = 2;

                playerImageMouth.setImageResource(R.drawable.m0);

                level1Btn.setAlpha(0.3f);
                level3Btn.setAlpha(0.3f);

                openHandler.postDelayed(openExerciseRunnable,1500);
            }
        });

        level3Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (modePicked)
                    return;
                modePicked = true;
                mode = 3;

                playerImageMouth.setImageResource(R.drawable.m0);

                level1Btn.setAlpha(0.3f);
                level2Btn.setAlpha(0.3f);

                openHandler.postDelayed(openExerciseRunnable,1500);
            }
        });

        return view;
    }

    /**
     * Runs openExerciseRunnable on the thread that created the fragment, so the call into
     * MainActivity happens there.
     */
    Handler openHandler = new Handler();
    Runnable openExerciseRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Clearing the flag before the exercise opens lets the click guard accept a later tap.
            // The level comes from the arguments, with 1 when the key is absent. For example,
            // level 3 with a tap on the second button opens OpenExerciseFragment(3, 2).
            modePicked = false;
            ((MainActivity)getActivity()).OpenExerciseFragment(getArguments().getInt("level",1),mode);
        }
    };

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // A mode tapped less than 1.5 seconds before this screen is left opens no exercise.
        openHandler.removeCallbacks(openExerciseRunnable);
    }
}
