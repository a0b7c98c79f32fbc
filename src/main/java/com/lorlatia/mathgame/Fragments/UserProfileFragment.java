/*
 * Shows one player's profile from the fragment arguments: name, avatar, score, level, rank, friend
 * and follower counts, plus two tabs that list that player's followers and friends. The "friends"
 * and "followers" arguments are JSON strings; GetRank and GetCount parse them, and each is also
 * handed to a UserLeaderBoardFragment page. The more button opens a popup whose items depend on
 * the shared `added` flag. Adding or removing a friend goes through MainActivity's AddFriend or
 * RemoveFriend, then UpdateFriendResults, and is guarded by `lock`. The player's own profile,
 * matched by token, hides the menu and uses a white avatar background.
 */
package com.lorlatia.mathgame.Fragments;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlatia.mathgame.Adapters.OptionsMenuAdapter;
import com.lorlatia.mathgame.Adapters.UserViewPagerAdapter;
import com.lorlatia.mathgame.ApplicationData;
import com.lorlatia.mathgame.Classes;
import com.lorlatia.mathgame.Dialogs.ConsentDialog;
import com.lorlatia.mathgame.MainActivity;
import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends Fragment {

    /**
     * Pager pages in tab order: index 0 is built from the "followers" JSON and index 1 from the
     * "friends" JSON.
     */
    List<Fragment> fragments = new ArrayList<>();
    /**
     * Tab labels, taken by index in the custom-view loop, so their order must match `fragments`.
     */
    List<String> tabTitles = Arrays.asList("آشنایان", "دوستان");
    View background;
    TextView backBtn, name, score, rank, level, levelIcon, levelOverlay, moreBtn;
    TextView followersCount, friendsCount, playerAdded;
    LinearLayout friendsBtn, followersBtn;
    ImageView image, imageMouth;
    Methods methods = new Methods();
    /**
     * `added` starts from the "added" argument and is flipped after a confirmed add or remove.
     * `lock` is true while a friend request is in flight, so repeated taps send no second request.
     */
    boolean added = false, lock = false;
    Classes classes = new Classes();
    ApplicationData applicationData;

    /**
     * Popup items for a player not yet added. The integer is the ID that the item click handler
     * compares against.
     */
    private List<Classes.OptionItem> addMenuList = Arrays.asList(
            classes.new OptionItem("افزودن به دوستان", 1),
            classes.new OptionItem("نمایش پروفایل", 4));

    /**
     * Popup items for an added player when the profile was not opened from the follower list. ID 2
     * triggers removal.
     */
    private List<Classes.OptionItem> removeMenuList = Arrays.asList(
            classes.new OptionItem("حذف از دوستان", 2),
            classes.new OptionItem("نمایش پروفایل", 4));

    /**
     * Popup items for an added player opened from the follower list, which offers no add or remove
     * action.
     */
    private List<Classes.OptionItem> followerMenuList = Arrays.asList(
            classes.new OptionItem("نمایش پروفایل", 4));

    public ViewPager pager;
    TabLayout tabLayout;
    /**
     * Rebuilt from one of the three lists on every click of the more button, because `added` can
     * change between clicks.
     */
    List<Classes.OptionItem> menuList;

    /**
     * Avatar background palette of 25 resource IDs, indexed by the wrap-around computation near
     * the end of onCreateView.
     */
    List<Integer> colors = Arrays.asList(
            R.color.color1, R.color.color2, R.color.color3, R.color.color4, R.color.color5,
            R.color.color6, R.color.color7, R.color.color8, R.color.color9, R.color.color10,
            R.color.color11, R.color.color12, R.color.color13, R.color.color14, R.color.color15,
            R.color.color16, R.color.color17, R.color.color18, R.color.color19, R.color.color20,
            R.color.color21, R.color.color22, R.color.color23, R.color.color24, R.color.color25);

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_profile_fragment, container, false);

        backBtn = view.findViewById(R.id.backBtn);
        name = view.findViewById(R.id.leaderBoardName);
        score = view.findViewById(R.id.leaderBoardScore);
        rank = view.findViewById(R.id.leaderBoardRank);
        level = view.findViewById(R.id.playerLevel);
        levelIcon = view.findViewById(R.id.playerLevelIcon);
        levelOverlay = view.findViewById(R.id.playerLevelOverlay);
        image = view.findViewById(R.id.leaderBoardImage);
        imageMouth = view.findViewById(R.id.leaderBoardImageMouth);
        background = view.findViewById(R.id.leaderBoardImageBackground);
        moreBtn = view.findViewById(R.id.moreBtn);
        playerAdded = view.findViewById(R.id.playerAdded);
        followersCount = view.findViewById(R.id.followersCount);
        friendsCount = view.findViewById(R.id.friendsCount);
        friendsBtn = view.findViewById(R.id.friendsBtn);
        followersBtn = view.findViewById(R.id.followersBtn);
        tabLayout = view.findViewById(R.id.tab_layout);
        pager = view.findViewById(R.id.pager);

        // getArguments() is read throughout without a null check, so this fragment must be created
        // with a bundle holding added, friends, followers, fromFollower, token, name, score and
        // level.
        added = getArguments().getBoolean("added");
        applicationData = (ApplicationData) getActivity().getApplication();

        if (added) {
            playerAdded.setVisibility(View.VISIBLE);
        } else {
            playerAdded.setVisibility(View.GONE);
        }

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).GoBack();
            }
        });

        friendsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1, true);
            }
        });

        followersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0, true);
            }
        });

        // Rank is derived from the "friends" JSON only; the "followers" JSON never affects the
        // rank text.
        GetRank(getArguments().getString("friends"));
        // Both pages receive the same fromFollower flag; only the JSON source differs between
        // them.
        fragments.add(new UserLeaderBoardFragment().newInstance(getArguments().getString("followers"), getArguments().getBoolean("fromFollower")));
        fragments.add(new UserLeaderBoardFragment().newInstance(getArguments().getString("friends"), getArguments().getBoolean("fromFollower")));
        // Two tabs are added before the adapter exists so that getTabCount() returns 2 when it is
        // passed to UserViewPagerAdapter below.
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(pager);
        UserViewPagerAdapter adapter = new UserViewPagerAdapter(getChildFragmentManager(), fragments, tabLayout.getTabCount());
        pager.setAdapter(adapter);
        // The friends page (index 1) is shown first.
        pager.setCurrentItem(1);

        // Custom views are attached after setAdapter, so they go on the tabs the TabLayout holds
        // at that point. tabTitles has two entries, so a third tab would make tabTitles.get(i)
        // throw.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tab_item, tabLayout, false);
            TextView tabTextView = relativeLayout.findViewById(R.id.tabTitle);
            TextView tabIcon = relativeLayout.findViewById(R.id.tabIcon);
            tabTextView.setText(tabTitles.get(i));
            tabIcon.setVisibility(View.GONE);
            tab.setCustomView(relativeLayout);
        }

        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the menu: not added gives add and view; added and opened from a follower
                // gives view only; added otherwise gives remove and view.
                if (added) {
                    if (getArguments().getBoolean("fromFollower")) {
                        menuList = new ArrayList<>(followerMenuList);
                    } else {
                        menuList = new ArrayList<>(removeMenuList);
                    }
                } else {
                    menuList = new ArrayList<>(addMenuList);
                }
                ListPopupWindow popupWindow = new ListPopupWindow(getActivity());
                OptionsMenuAdapter adapter = new OptionsMenuAdapter(getActivity(), menuList);
                popupWindow.setAnchorView(moreBtn);
                popupWindow.setAdapter(adapter);
                popupWindow.setWidth(methods.DPtoPX(200));
                popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // ID 1 adds a friend. A user who is not logged in gets a consent dialog
                        // that can open the login activity, and no request is sent.
                        if (menuList.get(position).getID() == 1) {
                            if (applicationData.user == null) {
                                ConsentDialog consentDialog = ConsentDialog.newInstance(
                                        getString(R.string.login_prompt),
                                        getString(R.string.login_add_desc),
                                        getString(R.string.login),
                                        getString(R.string.skip));
                                consentDialog.SetListener(new ConsentDialog.OnSetClickListener() {
                                    @Override
                                    public void onAccept() {
                                        ((MainActivity) getActivity()).OpenLoginActivity();
                                    }

                                    @Override
                                    public void onReject() {
                                    }
                                });
                                consentDialog.show(getActivity().getSupportFragmentManager(), "consentDialog");
                            } else {
                                // Taps that arrive while a request is pending are ignored. `lock`
                                // is cleared only inside the OkayListener callback, so it stays
                                // set until UpdateFriendResults reports back.
                                if (!lock) {
                                    lock = true;
                                    ((MainActivity) getActivity()).AddFriend(getArguments().getString("token"), new MainActivity.ResultListener() {
                                        @Override
                                        public void onResult(String result) {
                                            ((MainActivity) getActivity()).UpdateFriendResults(result, 1, new MainActivity.OkayListener() {
                                                @Override
                                                public void onResult(boolean isOkay) {
                                                    lock = false;
                                                    // On success the app goes to the home fragment's
                                                    // friend tab instead of refreshing this profile, so
                                                    // the new `added` value matters only if this
                                                    // instance is shown again.
                                                    if (isOkay) {
                                                        added = true;
                                                        ((MainActivity) getActivity()).OpenHomeFragment();
                                                        ((MainActivity) getActivity()).GoToFriendTab();
                                                    } else {
                                                        Toast.makeText(getActivity(), R.string.add_error, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }

                        // ID 2 mirrors the add branch: the same login gate and lock, RemoveFriend
                        // in place of AddFriend, and action code 2 for UpdateFriendResults.
                        if (menuList.get(position).getID() == 2) {
                            if (applicationData.user == null) {
                                ConsentDialog consentDialog = ConsentDialog.newInstance(
                                        getString(R.string.login_prompt),
                                        getString(R.string.login_add_desc),
                                        getString(R.string.login),
                                        getString(R.string.skip));
                                consentDialog.SetListener(new ConsentDialog.OnSetClickListener() {
                                    @Override
                                    public void onAccept() {
                                        ((MainActivity) getActivity()).OpenLoginActivity();
                                    }

                                    @Override
                                    public void onReject() {
                                    }
                                });
                                consentDialog.show(getActivity().getSupportFragmentManager(), "consentDialog");
                            } else {
                                if (!lock) {
                                    lock = true;
                                    ((MainActivity) getActivity()).RemoveFriend(getArguments().getString("token"), new MainActivity.ResultListener() {
                                        @Override
                                        public void onResult(String result) {
                                            ((MainActivity) getActivity()).UpdateFriendResults(result, 2, new MainActivity.OkayListener() {
                                                @Override
                                                public void onResult(boolean isOkay) {
                                                    // Released before the result is checked, so a failed
                                                    // removal can be retried right after the error
                                                    // toast.
                                                    lock = false;
                                                    if (isOkay) {
                                                        added = false;
                                                        ((MainActivity) getActivity()).OpenHomeFragment();
                                                        ((MainActivity) getActivity()).GoToFriendTab();
                                                    } else {
                                                        Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }

                        // Reached for every item, including ones neither branch handles, so any
                        // tap closes the popup.
                        popupWindow.dismiss();
                    }
                });
                popupWindow.show();
            }
        });

        // An empty name shows the generic player label with the default avatar image.
        if (getArguments().getString("name").equals("")) {
            name.setText(getString(R.string.player));
            image.setImageResource(R.drawable.image_0);
        } else {
            // A name of the form "<imageIndex>|<displayName>" selects an avatar by the integer
            // before the bar, for example "3|abc" gives image 3 and the text "abc". split drops
            // trailing empty strings, so "3|" yields one part and falls through to showing the raw
            // text.
            String[] parts = getArguments().getString("name").split("\\|");
            if (parts.length > 1) {
                name.setText(parts[1]);
                methods.PopulateImage(getActivity(), Integer.parseInt(parts[0]), image);
            } else {
                name.setText(getArguments().getString("name"));
                image.setImageResource(R.drawable.image_0);
            }
        }
        // Numbers pass through methods.ReplaceNumber before display, as do the rank and the counts
        // below.
        score.setText(methods.ReplaceNumber(String.valueOf(getArguments().getInt("score"))));
        level.setText(methods.ReplaceNumber(String.valueOf(getArguments().getInt("level"))));
        // GetLevelColor maps the level to a color resource ID, which ContextCompat resolves; the
        // icon and its overlay get the same color.
        levelIcon.setTextColor(ContextCompat.getColor(getActivity(), ((MainActivity) getActivity()).GetLevelColor(getArguments().getInt("level"))));
        levelOverlay.setTextColor(ContextCompat.getColor(getActivity(), ((MainActivity) getActivity()).GetLevelColor(getArguments().getInt("level"))));
        // Counts exclude the viewed player's own entry. For example, a highscore array of four
        // entries that includes the user's token gives 3.
        friendsCount.setText(methods.ReplaceNumber(String.valueOf(GetCount(getArguments().getString("friends")))));
        followersCount.setText(methods.ReplaceNumber(String.valueOf(GetCount(getArguments().getString("followers")))));

        // When the profile belongs to the current user (token equals applicationData.ud), the menu
        // is hidden, because adding or removing oneself has no meaning, and the background is
        // white rather than a palette color.
        if (getArguments().getString("token").equals(((MainActivity) getActivity()).applicationData.ud)) {
            GradientDrawable backgroundColor = (GradientDrawable) ((LayerDrawable) background.getBackground()).findDrawableByLayerId(R.id.iconColor);
            backgroundColor.setColor(ContextCompat.getColor(getActivity(), R.color.white));
            moreBtn.setVisibility(View.GONE);
        } else {
            // Uses the text already set on `name`, so the color follows the resolved display name,
            // or the generic player label, and not the raw argument.
            int colorIndex;
            // Pick the avatar background by the displayed name's length, wrapped at 25 so that it
            // indexes the 25-entry colors list; a 27- or 52-character name gives index 2.
            colorIndex = String.valueOf(name.getText()).length();
            // Repeated subtraction is the same as colorIndex % 25 for non-negative lengths. An
            // empty name gives index 0.
            while (colorIndex >= 25) {
                colorIndex = colorIndex - 25;
            }
            GradientDrawable backgroundColor = (GradientDrawable) ((LayerDrawable) background.getBackground()).findDrawableByLayerId(R.id.iconColor);
            backgroundColor.setColor(ContextCompat.getColor(getActivity(), colors.get(colorIndex)));
        }
        return view;
    }

    /**
     * Sets the rank text only when the JSON's "highscore" array contains an entry whose "token"
     * equals the top-level "user". An empty string, a parse failure or a missing entry leaves the
     * rank view with its layout text.
     */
    void GetRank(String result) {
        if (!result.equals("")) {
            try {
                JSONObject mainObject = new JSONObject(result);
                String selfToken = mainObject.getString("user");
                JSONArray table = mainObject.getJSONArray("highscore");
                for (int i = 0; i < table.length(); i++) {
                    JSONObject object = table.getJSONObject(i);
                    if (object.getString("token").equals(selfToken)) {
                        // The number comes from the top-level "rank" field, not from the matching
                        // entry; the loop only confirms the user is listed, and break stops after
                        // the first match.
                        rank.setText(methods.ReplaceNumber("#" + mainObject.getInt("rank")));
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns how many "highscore" entries belong to someone other than "user". An empty string or
     * malformed JSON throws JSONException inside the try, which is caught and printed, and the
     * method returns 0.
     */
    int GetCount(String result) {
        int count = 0;
        try {
            JSONObject mainObject = new JSONObject(result);
            String selfToken = mainObject.getString("user");
            JSONArray table = mainObject.getJSONArray("highscore");
            for (int i = 0; i < table.length(); i++) {
                JSONObject object = table.getJSONObject(i);
                // Entries with the user's own token are skipped, and duplicates of it are all
                // skipped. Entries with other tokens are each counted, even if repeated.
                if (!object.getString("token").equals(selfToken)) {
                    count++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;
    }
}
