/*
 * Lists the friend leaderboard kept in ApplicationData, using the same layout and flow as the
 * follower screen. Pull-to-refresh asks MainActivity.GetFriends for data. An "actionIntent"
 * broadcast with action "updateFriends" makes actionReceiver call UpdateList. UpdateList stops the
 * spinner and shows either a newly built list from friendLeaderboards or the empty-state text. The
 * receiver lives from onCreateView until onDestroy.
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

public class FriendFragment extends Fragment
{
    ApplicationData applicationData;
    TextView backBtn,noFollowers,pageTitle;
    RecyclerView leaderBoardList;
    SwipeRefreshLayout swipeRefreshLayout;
    LeaderBoardAdapter adapter;
    Methods methods = new Methods();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reuses the follower layout; the empty-state text and the title are overwritten below so
        // the same views fit the friend list.
        View view = inflater.inflate(R.layout.follower_fragment, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        leaderBoardList = view.findViewById(R.id.leaderBoardList);
        noFollowers = view.findViewById(R.id.noFollowers);
        pageTitle = view.findViewById(R.id.pageTitle);

        applicationData = (ApplicationData)getActivity().getApplication();

        backBtn = view.findViewById(R.id.backBtn);
        // The view keeps the noFollowers id but shows the friends empty message on this screen.
        noFollowers.setText(getString(R.string.empty_friends));
        pageTitle.setText(getString(R.string.friends));
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).GoBack();
            }
        });

        // Same GetFriends call as the follower screen; the new data shows up only when the
        // "updateFriends" broadcast triggers UpdateList.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                ((MainActivity)getActivity()).GetFriends();
            }
        });

        UpdateList();

        getActivity().registerReceiver(actionReceiver, new IntentFilter("actionIntent"));

        return view;
    }

    public void UpdateList()
    {
        // Stopping the spinner on every call, empty or not, ends a pull-to-refresh as soon as an
        // update is handled.
        swipeRefreshLayout.setRefreshing(false);

        // An empty friendLeaderboards hides the RecyclerView and shows the friends empty message
        // set in onCreateView.
        if(applicationData.friendLeaderboards.size()>0)
        {
            noFollowers.setVisibility(View.GONE);
            leaderBoardList.setVisibility(View.VISIBLE);

            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
            leaderBoardList.setLayoutManager(mLinearLayoutManager);

            // A new adapter is built from friendLeaderboards on each call, so rows match the list
            // at the moment of the broadcast.
            adapter = new LeaderBoardAdapter(getActivity(), applicationData.friendLeaderboards,
                    false,true,new LeaderBoardAdapter.OnItemClickListener()
            {
                @Override
                public void onItemClick(int position)
                {
                    // Rank is position + 1 (row 0 is rank 1). The final false is what sets this
                    // dialog apart from the follower list's call.
                    LeaderBoardDialog leaderBoardDialog = LeaderBoardDialog.newInstance(applicationData.friendLeaderboards.get(position).getName(),
                            applicationData.friendLeaderboards.get(position).getToken(),position+1,
                            applicationData.friendLeaderboards.get(position).getHigh(),
                            applicationData.friendLeaderboards.get(position).getLevel(),
                            applicationData.friendLeaderboards.get(position).isAdded(),false);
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
            // This screen reacts only to "updateFriends", so follower updates on the same intent
            // action leave this list untouched.
            if(intent.getStringExtra("action").equals("updateFriends"))
                UpdateList();
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreateView so no broadcast reaches this
        // fragment after it is destroyed.
        getActivity().unregisterReceiver(actionReceiver);
    }
}
