/*
 * Serves as the name-entry page of IntroActivity's ViewPager. The start button and the keyboard
 * Done action run the same check: "|" is replaced by spaces and the text is trimmed. An empty
 * result bounces the field; otherwise the name is stored in IntroActivity.selectedName and the
 * pager moves to page 2. The back button moves to page 0. An "actionIntent" broadcast with action
 * "showKeyboard" focuses the field, opens the keyboard and refills the field from selectedName.
 */
package com.lorlatia.mathgame.Fragments;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lorlatia.mathgame.IntroActivity;
import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

public class IntroSecondFragment extends Fragment
{
    TextView nameValue;
    Methods methods = new Methods();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.intro_second_fragment, container, false);

        nameValue = view.findViewById(R.id.nameValue);

        view.findViewById(R.id.startBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // For example, "  Ann|Lee " becomes "Ann Lee", while "|" alone becomes "" and is
                // rejected below.
                String name = String.valueOf(nameValue.getText()).replace("|"," ").trim();
                if (name.equals(""))
                {
                    // The field drops from 20 px above its place back to 0 over one second with a
                    // bounce; nothing is stored and the page does not change.
                    ObjectAnimator animY = ObjectAnimator.ofFloat(nameValue, "translationY", -20, 0);
                    animY.setDuration(1000);
                    animY.setInterpolator(new BounceInterpolator());
                    animY.start();
                }
                else
                {
                    ((IntroActivity) getActivity()).selectedName = name;
                    ((IntroActivity) getActivity()).viewPager.setCurrentItem(2, true);
                }
            }
        });

        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((IntroActivity) getActivity()).viewPager.setCurrentItem(0,true);
            }
        });

        nameValue.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handle = false;
                // Only the Done action is handled; for any other action handle stays false, so the
                // framework applies its default behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Hide the keyboard
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameValue.getWindowToken(), 0);

                    // Same cleaning and check as the start button; the two copies must be changed
                    // together to keep both paths accepting the same names.
                    String name = String.valueOf(nameValue.getText()).replace("|"," ").trim();
                    if (name.equals(""))
                    {
                        ObjectAnimator animY = ObjectAnimator.ofFloat(nameValue, "translationY", -20, 0);
                        animY.setDuration(1000);
                        animY.setInterpolator(new BounceInterpolator());
                        animY.start();
                    }
                    else
                    {
                        ((IntroActivity) getActivity()).selectedName = name;
                        ((IntroActivity) getActivity()).viewPager.setCurrentItem(2, true);
                    }

                    // Returning true marks the Done action as consumed.
                    handle = true;
                }
                return handle;
            }
        });

        getActivity().registerReceiver(actionReceiver, new IntentFilter("actionIntent"));

        return view;
    }

    public void ShowKeyboard()
    {
        // Focus comes first so the keyboard request has a target view; SHOW_IMPLICIT makes it a
        // non-forced request.
        nameValue.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameValue, InputMethodManager.SHOW_IMPLICIT);
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getStringExtra("action").equals("showKeyboard"))
            {
                ShowKeyboard();
                // Refills the field with the stored name, so coming back to this page shows the
                // name accepted earlier.
                nameValue.setText(((IntroActivity) getActivity()).selectedName);
            }
        }
    };

    /**
     * Builds a new fragment with an empty argument bundle; the method is not static, so it is
     * called on an existing instance.
     */
    public IntroSecondFragment newInstance()
    {
        IntroSecondFragment f = new IntroSecondFragment();

        Bundle args = new Bundle();

        f.setArguments(args);

        return f;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the receiver registered in onCreateView so "showKeyboard" broadcasts stop
        // reaching this fragment after it is destroyed.
        getActivity().unregisterReceiver(actionReceiver);
    }
}
