/*
 * Shows the first intro page, whose next button moves the activity's pager to the name page.
 */
package com.lorlatia.mathgame.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlatia.mathgame.IntroActivity;
import com.lorlatia.mathgame.R;

/**
 * Intro page 0: a welcome text and a button to the name page.
 */
public class IntroFirstFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.intro_first_fragment, container, false);

        // Moving to page 1 with a smooth scroll fires IntroActivity's page listener, which
        // broadcasts showKeyboard just as a swipe would.
        view.findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((IntroActivity) getActivity()).viewPager.setCurrentItem(1, true);
            }
        });

        return view;
    }
}
