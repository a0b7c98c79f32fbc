/*
 * Shows one of two leaderboards in a pull-to-refresh list, chosen by the "main" boolean argument:
 * the global board in applicationData.leaderBoards or the friends board in
 * applicationData.friendLeaderboards. onCreateView binds the views, draws the list once, and
 * registers a broadcast receiver on "actionIntent" that redraws the list when an "updateMain" or
 * "updateFriends" action matches this instance's mode; onDestroy unregisters it. Pulling to
 * refresh asks MainActivity to reload the matching data. Tapping a row opens a detail dialog, and
 * the add control opens a login prompt or an add-friend dialog. The fragment must carry arguments
 * containing "main", as newInstance sets them.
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
import android.widget.ProgressBar;

import com.lorlatia.mathgame.Adapters.LeaderBoardAdapter;
import com.lorlatia.mathgame.ApplicationData;
import com.lorlatia.mathgame.Dialogs.AddFriendDialog;
import com.lorlatia.mathgame.Dialogs.ConsentDialog;
import com.lorlatia.mathgame.Dialogs.LeaderBoardDialog;
import com.lorlatia.mathgame.MainActivity;
import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

public class LeaderBoardFragment extends Fragment {

    /**
     * Shared application object holding both leaderboard lists and the signed-in user; it is read
     * fresh on every UpdateList, so changes made elsewhere appear on the next redraw.
     */
    ApplicationData applicationData;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView leaderBoardList;
    LeaderBoardAdapter adapter;

    ProgressBar loadingProgress;
    Methods methods=new Methods();

    //Receiver for UI update
    BroadcastReceiver actionReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The command travels in the "action" extra, and only the action that matches this
            // fragment's mode triggers a redraw: a main board ignores "updateFriends" and a
            // friends board ignores "updateMain". Any other action does nothing.
            String action=intent.getStringExtra("action");

            switch (action) {
                case "updateMain": {
                    if (getArguments().getBoolean("main")) {
                        UpdateList(true);
                    }
                }
                break;

                case "updateFriends": {
                    if (!getArguments().getBoolean("main")) {
                        UpdateList(false);
                    }
                }
                break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.leaderboard_fragment, container, false);

        //Initialize UI object
        swipeRefreshLayout=view.findViewById(R.id.swipeRefreshLayout);
        leaderBoardList=view.findViewById(R.id.leaderBoardList);
        loadingProgress=view.findViewById(R.id.loadingProgress);
        applicationData =(ApplicationData) getActivity().getApplication();

        //Pull to Refresh
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
          @Override
          public void onRefresh() {
             // The spinner started by the swipe stays visible until UpdateList runs, since that
             // method is the only place here that calls setRefreshing(false).
             if(getArguments().getBoolean("main")){
                 ((MainActivity)getActivity()).GetLeaderBoard();
             }else{
                 ((MainActivity)getActivity()).GetFriends();
             }
          }
        });

        // The friends board never waits on the progress bar and is drawn at once, even when empty,
        // while the main board keeps the bar until data exists.
        if(!getArguments().getBoolean("main")){
            loadingProgress.setVisibility(View.GONE);
        }

        //Update UI
        UpdateList(getArguments().getBoolean("main"));

        //Receive Action
        getActivity().registerReceiver(actionReceiver, new IntentFilter("actionIntent"));

        return view;
    }

    /**
     * Builds a new layout manager and adapter from the chosen application list on every call
     * instead of updating the existing adapter. For example, main=true with an empty leaderBoards
     * sets no adapter, leaves any earlier one in place and shows the progress bar.
     */
    public void UpdateList(boolean main){
        // Runs first so that a pending pull-to-refresh spinner stops whether or not data has
        // arrived.
        swipeRefreshLayout.setRefreshing(false);

        if(main) {
            // An empty global list is treated as not loaded yet, so the loading bar stays up and
            // no adapter is attached.
            if (applicationData.leaderBoards.size() > 0) {

                loadingProgress.setVisibility(View.GONE);

                LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
                leaderBoardList.setLayoutManager(mLinearLayoutManager);
                adapter = new LeaderBoardAdapter(getActivity(), applicationData.leaderBoards, true, false, new LeaderBoardAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // The rank passed to the dialog is position+1, so the top row is rank 1.
                        // The row's fields are read from the shared list at click time, so the
                        // list must still hold that index when the row is tapped.
                        LeaderBoardDialog leaderBoardDialog = LeaderBoardDialog.newInstance(applicationData.leaderBoards.get(position).getName(),
                                applicationData.leaderBoards.get(position).getToken(),
                                position+1,
                                applicationData.leaderBoards.get(position).getHigh(),
                                applicationData.leaderBoards.get(position).getLevel(),
                                applicationData.leaderBoards.get(position).isAdded(), false
                        );

                        leaderBoardDialog.show(getActivity().getSupportFragmentManager(), "leaderBoardDialog");
                    }

                    @Override
                    public void onAddClick() {
                        OpenAddDialog();

                    }
                });
                leaderBoardList.setAdapter(adapter);


            } else {
                loadingProgress.setVisibility(View.VISIBLE);
            }
        }else{

            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
            leaderBoardList.setLayoutManager(mLinearLayoutManager);
            // This differs from the main branch only in the source list and the first adapter
            // flag, and it runs even when friendLeaderboards is empty.
            adapter = new LeaderBoardAdapter(getActivity(), applicationData.friendLeaderboards, false, false, new LeaderBoardAdapter.OnItemClickListener()  {
                @Override
                public void onItemClick(int position) {
                    LeaderBoardDialog leaderBoardDialog = LeaderBoardDialog.newInstance(applicationData.friendLeaderboards.get(position).getName(),
                            applicationData.friendLeaderboards.get(position).getToken(),
                            position+1,
                            applicationData.friendLeaderboards.get(position).getHigh(),
                            applicationData.friendLeaderboards.get(position).getLevel(),
                            applicationData.friendLeaderboards.get(position).isAdded(), false
                    );

                    leaderBoardDialog.show(getActivity().getSupportFragmentManager(), "leaderBoardDialog");
                }

                @Override
                public void onAddClick() {
                    OpenAddDialog();
                }
            });
            leaderBoardList.setAdapter(adapter);

        }
    }

    /**
     * Anonymous users (applicationData.user is null) get a consent dialog: accepting opens the
     * login screen through MainActivity and rejecting does nothing. Signed-in users go straight to
     * the add-friend dialog.
     */
    void OpenAddDialog(){
        if(applicationData.user==null){

            ConsentDialog consentDialog= ConsentDialog.newInstance(getString(R.string.login_prompt),
                    getString(R.string.login_add_desc),
                    getString(R.string.login),
                    getString(R.string.skip));

            consentDialog.SetListener(new ConsentDialog.OnSetClickListener() {
                @Override
                public void onAccept() {
                    ((MainActivity)getActivity()).OpenLoginActivity();
                }

                @Override
                public void onReject() {

                }
            });

            consentDialog.show(getActivity().getSupportFragmentManager(), "consentDialog");

        }else{

            AddFriendDialog addFriendDialog=AddFriendDialog.newInstance();
            addFriendDialog.show(getActivity().getSupportFragmentManager(),"addFriendDialog");
        }
    }


    @Override

    public void onDestroy() {

        super.onDestroy();

        // Pairs with the registration in onCreateView, so the activity stops delivering update
        // broadcasts once the fragment is destroyed.
        getActivity().unregisterReceiver(actionReceiver);
    }


    /**
     * Returns a separate new fragment carrying the "main" flag. It is an instance method, so
     * callers need an existing instance to call it, and the instance they call it on is left
     * unchanged.
     */
    public LeaderBoardFragment newInstance(boolean main){

        LeaderBoardFragment f=new LeaderBoardFragment();
        Bundle b=new Bundle();
        b.putBoolean("main",main);
        f.setArguments(b);
        return f;
    }
}
