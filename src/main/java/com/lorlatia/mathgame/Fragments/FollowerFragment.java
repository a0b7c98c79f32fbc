/*
 * Lists the follower leaderboard kept in ApplicationData and rebuilds the list when the activity
 * broadcasts an update. A pull-to-refresh only asks MainActivity.GetFriends for new data. The list
 * is redrawn when an "actionIntent" broadcast with action "updateFollowers" reaches
 * actionReceiver, which calls UpdateList. UpdateList stops the spinner, then shows either a
 * freshly built list or the empty-state text. The receiver is registered in onCreateView and
 * removed in onDestroy.
 */
package com.lorlatia.mathgame.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlatia.mathgame.Adapters.LeaderBoardAdapter;
import com.lorlatia.mathgame.ApplicationData;
import com.lorlatia.mathgame.Dialogs.LeaderBoardDialog;
import com.lorlatia.mathgame.MainActivity;
import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

public class FollowerFragment extends Fragment
{
    ApplicationData applicationData;
    TextView backBtn,noFollowers;
    RecyclerView leaderBoardList;
    SwipeRefreshLayout swipeRefreshLayout;
    LeaderBoardAdapter adapter;
    Methods methods = new Methods();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.follower_fragment, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        leaderBoardList = view.findViewById(R.id.leaderBoardList);
        noFollowers = view.findViewById(R.id.noFollowers);

        // The shared leaderboard lists live on the Application object, so this screen reads the
        // same followerLeaderboards instance the rest of the app fills.
        applicationData = (ApplicationData)getActivity().getApplication();

        backBtn = view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).GoBack();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                ((MainActivity)getActivity()).GetFriends();
            }
        });

        // Fills the list once at creation from the data already stored, before any update
        // broadcast arrives.
        UpdateList();

        getActivity().registerReceiver(actionReceiver, new IntentFilter("actionIntent"));

        return view;
    }

    public void UpdateList()
    {
        // The spinner is switched off on every call, whether or not the list is empty, so a
        // pull-to-refresh ends when the update broadcast comes in.
        swipeRefreshLayout.setRefreshing(false);

        // With zero followers the RecyclerView is hidden and the empty text is shown; the previous
        // adapter, if any, is left in place but not visible.
        if(applicationData.followerLeaderboards.size()>0)
        {
            noFollowers.setVisibility(View.GONE);
            leaderBoardList.setVisibility(View.VISIBLE);

            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
            leaderBoardList.setLayoutManager(mLinearLayoutManager);

            // A new layout manager and adapter are built on each call instead of updating the old
            // ones, so the list always reflects the current contents of followerLeaderboards.
            adapter = new LeaderBoardAdapter(getActivity(), applicationData.followerLeaderboards,
                    false,true,new LeaderBoardAdapter.OnItemClickListener()
            {
                @Override
                public void onItemClick(int position)
                {
                    // Rank is position + 1, so the top row (position 0) opens as rank 1. The last
                    // argument is true here, while the friend list passes false.
                    LeaderBoardDialog leaderBoardDialog = LeaderBoardDialog.newInstance(applicationData.followerLeaderboards.get(position).getName(),
                            applicationData.followerLeaderboards.get(position).getToken(),position+1,
                            applicationData.followerLeaderboards.get(position).getHigh(),
                            applicationData.followerLeaderboards.get(position).getLevel(),
                            applicationData.followerLeaderboards.get(position).isAdded(),true);
                    leaderBoardDialog.show(getActivity().getSupportFragmentManager(),"leaderBoardDialog");
                }

                @Override
                public void onAddClick()
                {
                }
            });

            leaderBoardList.setAdapter(adapter);
        }
        else
        {
            noFollowers.setVisibility(View.VISIBLE);
            leaderBoardList.setVisibility(View.GONE);
        }
    }

    BroadcastReceiver actionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every screen listening on "actionIntent" gets the same broadcasts; the "action"
            // extra decides which one reacts, and this one reacts only to "updateFollowers".
            if(intent.getStringExtra("action").equals("updateFollowers"))
                UpdateList();
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the receiver added in onCreateView so broadcasts no longer reach UpdateList once
        // the fragment is destroyed.
        getActivity().unregisterReceiver(actionReceiver);
    }
}
