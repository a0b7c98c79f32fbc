/*
 * Displays a leaderboard parsed from the JSON text passed in the "data" argument. onCreateView
 * binds the list and the empty-state view and hands that text to UpdateList. UpdateList turns each
 * item of the "highscore" array into a Classes.LeaderBoard, sorts the list and attaches an adapter
 * whose row taps open a LeaderBoardDialog. An empty string, or a result with no entries, shows the
 * empty-state view instead. The "fromFollowers" argument is only forwarded to that dialog.
 */
package com.lorlatia.mathgame.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlatia.mathgame.Adapters.LeaderBoardAdapter;
import com.lorlatia.mathgame.ApplicationData;
import com.lorlatia.mathgame.Classes;
import com.lorlatia.mathgame.Dialogs.LeaderBoardDialog;
import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLeaderBoardFragment extends Fragment {

    ApplicationData applicationData;

    RecyclerView leaderBoardList;
    LeaderBoardAdapter adapter;
    TextView noFollowers;

    Methods methods=new Methods();
    Classes classes=new Classes();

    /**
     * Owned by this fragment and cleared and refilled on each UpdateList. The adapter and the
     * click handler both read this same list, so a clicked position matches its row.
     */
    List<Classes.LeaderBoard> leaderBoards=new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.user_leaderboard_fragment, container, false);

        leaderBoardList= view.findViewById(R.id.leaderBoardList);
        noFollowers= view.findViewById(R.id.noFollowers);

        applicationData =(ApplicationData) getActivity().getApplication();


        UpdateList(getArguments().getString("data"));

        return view;
    }

    /**
     * Expects an object with a "user" token and a "highscore" array whose items have "token",
     * "name", "level", "score" and optionally "high". Malformed text or a missing required key
     * throws JSONException, which is only printed, and the views' visibility is then left
     * unchanged.
     */
    public void UpdateList(String result){

        if(result.equals("")){
            noFollowers.setVisibility(View.VISIBLE);
            leaderBoardList.setVisibility(View.GONE);
        }else{
            try {
                JSONObject mainObject = new JSONObject(result);

                String selfToken=mainObject.getString("user");

                JSONArray table = mainObject.getJSONArray("highscore");

                //Add user leaderboard data to a list
                leaderBoards.clear();
                int high;
                for (int i = 0; i < table.length(); i++) {

                    JSONObject item=table.getJSONObject(i);
                    // "high" is optional and defaults to 0 when it is absent.
                    if(item.has("high")){
                        high=item.getInt("high");
                    }else{
                        high=0;
                    }

                    // The caller's own entry is dropped only when it is the sole item, so a board
                    // holding just that entry shows the empty view. When other entries exist, the
                    // caller's own entry stays listed.
                    if(table.length()==1 && item.getString("token").equals(selfToken)){
                        //Skip the user's own entry when it is the only one
                    }else{
                        leaderBoards.add(classes.new LeaderBoard(item.getString("token"),item.getString("name"),
                                item.getInt("level"),
                                item.getInt("score"),
                                high,
                                false
                        ));
                    }
                }
                // Sorted by Classes.LeaderBoard's natural ordering, so the row positions, and the
                // rank position+1 passed to the dialog, follow that order.
                Collections.sort(leaderBoards);

                if(leaderBoards.size()>0){
                    noFollowers.setVisibility(View.GONE);
                    leaderBoardList.setVisibility(View.VISIBLE);


                    LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
                    leaderBoardList.setLayoutManager(mLinearLayoutManager);
                    adapter = new LeaderBoardAdapter(getActivity(), leaderBoards, false, true, new LeaderBoardAdapter.OnItemClickListener()  {
                        @Override
                        public void onItemClick(int position) {
                            LeaderBoardDialog leaderBoardDialog = LeaderBoardDialog.newInstance(leaderBoards.get(position).getName(),
                                    leaderBoards.get(position).getToken(),
                                    position+1,
                                    leaderBoards.get(position).getHigh(),
                                    leaderBoards.get(position).getLevel(),
                                    leaderBoards.get(position).isAdded(),getArguments().getBoolean("fromFollowers")

                            );

                            leaderBoardDialog.show(getActivity().getSupportFragmentManager(), "leaderBoardDialog");
                        }

                        @Override
                        public void onAddClick() {

                        }
                    });
                    leaderBoardList.setAdapter(adapter);

                }else{
                    noFollowers.setVisibility(View.VISIBLE);
                    leaderBoardList.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a new fragment carrying the JSON text and the flag as arguments. onCreateView reads
     * "data" and calls equals on it, so the text must not be null.
     */
    public UserLeaderBoardFragment newInstance(String result, boolean fromFollowers){

        UserLeaderBoardFragment f=new UserLeaderBoardFragment();
        Bundle b=new Bundle();
        b.putString("data",result);
        b.putBoolean("fromFollowers",fromFollowers);
        f.setArguments(b);
        return f;
    }
}
