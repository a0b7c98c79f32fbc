/*
 * Shows a level-picker screen with four level buttons, a back button and the player's picture, and
 * hands each choice to MainActivity to open the mode screen with a level number from 1 to 4. While
 * the screen is visible, a Handler swaps the mouth picture between m5 and m6 once a second. The
 * loop is first posted in onCreateView, removed in onPause and reposted in onResume, and the
 * runnable reposts itself after every tick.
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

public class ChooseExerciseFragment extends Fragment
{
    TextView backBtn;
    Methods methods = new Methods();
    LinearLayout level1Btn,level2Btn,level3Btn,level4Btn;
    ImageView playerImage,playerImageMouth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.choose_exercise_fragment, container, false);

        level1Btn = view.findViewById(R.id.level1Btn);
        level2Btn = view.findViewById(R.id.level2Btn);
        level3Btn = view.findViewById(R.id.level3Btn);
        level4Btn = view.findViewById(R.id.level4Btn);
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

        // PopulateImage draws the user's stored image into playerImage; applicationData is read
        // through a cast of the host, so the host must be a MainActivity or this line throws.
        methods.PopulateImage(getActivity(),((MainActivity)getActivity()).applicationData.userImage,playerImage);

        // Each level button passes its own fixed number, so the four listeners differ only in that
        // argument, for example level3Btn opens the mode screen with 3.
        level1Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).OpenChooseModeFragment(1);
            }
        });

        level2Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).OpenChooseModeFragment(2);
            }
        });

        level3Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).OpenChooseModeFragment(3);
            }
        });

        level4Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).OpenChooseModeFragment(4);
            }
        });

        // Queues the first mouth tick one second after the view is built; onResume, which runs
        // after this, removes and reposts it, so only one copy stays queued.
        mouthHandler.postDelayed(mouthRunnable,1000);

        return view;
    }

    /**
     * Counts mouth ticks: the first tick makes count 1 (odd) and shows m6, the second makes 2
     * (even) and shows m5. It is never reset, so the alternation continues across pauses.
     */
    int count = 0;

    /**
     * A Handler built with no Looper argument uses the Looper of the thread that creates the
     * fragment, and mouthRunnable runs on that thread.
     */
    Handler mouthHandler = new Handler();
    Runnable mouthRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            count++;

            if(count%2==0)
                playerImageMouth.setImageResource(R.drawable.m5);
            else
                playerImageMouth.setImageResource(R.drawable.m6);

            // Reposting itself turns one post into an endless one-second loop that ends only when
            // removeCallbacks runs in onPause or onResume.
            mouthHandler.postDelayed(mouthRunnable,1000);
        }
    };

    @Override
    public void onPause()
    {
        super.onPause();

        if(mouthHandler!=null)
            mouthHandler.removeCallbacks(mouthRunnable);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The loop stopped in onPause starts again; removing first keeps it a single loop.
        mouthHandler.removeCallbacks(mouthRunnable);
        mouthHandler.postDelayed(mouthRunnable,1000);
    }
}
