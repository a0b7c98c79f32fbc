/*
 * Lets the player pick an avatar and finish the intro. onCreateView reads how many avatars to
 * offer and sets up a four-column grid. Its AvatarAdapter draws one cell per id and records taps
 * in selectedImage. The finish button runs FinishIntro, which checks the name kept by
 * IntroActivity, saves name and avatar to the default preferences, then starts MainActivity and
 * closes the intro.
 */
package com.lorlatia.mathgame.Fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorlatia.mathgame.IntroActivity;
import com.lorlatia.mathgame.MainActivity;
import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;


/**
 * Intro page 2: the avatar choice. Shows avatars 1 to the stored AVATAR_COUNT (16 when none is
 * stored); the finish button stores USER_NAME and USER_IMAGE and opens MainActivity.
 */
public class IntroThirdFragment extends Fragment
{
    /**
     * Used when AVATAR_COUNT is missing or 0 (LogUserOut stores 0).
     */
    static final int DEFAULT_AVATAR_COUNT = 16;

    RecyclerView avatarList;
    Methods methods = new Methods();
    /**
     * The number of grid cells, at least 1 after onCreateView, since values of 0 or less are
     * replaced.
     */
    int avatarCount;
    /**
     * The chosen avatar id, 1 until the player taps another one.
     */
    int selectedImage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.intro_third_fragment, container, false);

        avatarList = view.findViewById(R.id.avatarList);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        avatarCount = sharedPref.getInt("AVATAR_COUNT", 0);
        // Covers both a missing key, read as 0, and a stored value of 0 or less.
        if (avatarCount <= 0)
            avatarCount = DEFAULT_AVATAR_COUNT;

        // Four columns, so the default 16 avatars fill four rows.
        avatarList.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        avatarList.setAdapter(new AvatarAdapter());

        view.findViewById(R.id.finishBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FinishIntro();
            }
        });

        return view;
    }

    /**
     * A swipe can reach this page without a name, so an empty selectedName sends the player back
     * to the name page instead.
     */
    void FinishIntro()
    {
        IntroActivity activity = (IntroActivity) getActivity();
        if (activity.selectedName.equals(""))
        {
            activity.viewPager.setCurrentItem(1, true);
            return;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("USER_NAME", activity.selectedName);
        editor.putInt("USER_IMAGE", selectedImage);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the MainActivity started next reads the new values.
        editor.apply();

        startActivity(new Intent(activity, MainActivity.class));
        // Finishing the intro keeps Back in MainActivity from returning to it.
        activity.finish();
    }

    /**
     * One cell per avatar id, 1 to avatarCount; the selected cell is marked with the accent background.
     */
    class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.AvatarHolder>
    {
        class AvatarHolder extends RecyclerView.ViewHolder
        {
            ImageView avatarImage;

            AvatarHolder(View itemView)
            {
                super(itemView);
                avatarImage = itemView.findViewById(R.id.avatarImage);
            }
        }

        @Override
        public AvatarHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.intro_avatar_item, parent, false);
            return new AvatarHolder(view);
        }

        @Override
        public void onBindViewHolder(final AvatarHolder holder, int position)
        {
            // Positions start at 0 and ids at 1, so position 0 shows avatar 1 and position
            // avatarCount-1 shows avatar avatarCount.
            final int avatarId = position + 1;
            methods.PopulateImage(getActivity(), avatarId, holder.avatarImage);

            boolean selected = avatarId == selectedImage;
            holder.itemView.setSelected(selected);
            // Both branches set the background because a recycled cell keeps the colour of the
            // avatar it showed before.
            if (selected)
                holder.itemView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            else
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);

            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // avatarId is the final copy captured for this cell, so a tap selects the
                    // avatar that cell shows.
                    selectedImage = avatarId;
                    // Rebinding every cell clears the accent from the previous choice and marks
                    // the new one.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return avatarCount;
        }
    }
}
