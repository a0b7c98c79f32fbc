/*
 * Shows one leaderboard player's card in a dialog: name, avatar, score, level and a slogan, with a
 * popup menu to add or remove the player as a friend, open their profile or start a game.
 * newInstance packs the player's fields into the argument bundle, and later methods read them back
 * through getArguments(). onCreateView binds the views and decides whether the player is already a
 * friend or is the current user. It also fills the slogan titles of the menu lists, and the more
 * button picks one of those lists when tapped. OpenProfile, AddFriend and RemoveFriend share the
 * lock flag so only one request is pending at a time, and their MainActivity callbacks skip all UI
 * work once the fragment is detached. For other players, two handlers animate the avatar mouth on
 * a repeating timer until onDismiss removes their callbacks.
 */
package com.lorlatia.mathgame.Dialogs;

import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ListPopupWindow;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlatia.mathgame.Adapters.OptionsMenuAdapter;
import com.lorlatia.mathgame.ApplicationData;
import com.lorlatia.mathgame.Classes;
import com.lorlatia.mathgame.MainActivity;
import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class LeaderBoardDialog extends CustomDialogFragment {
    ImageView image,imageMouth;
    View background;
    ApplicationData applicationData ;
    TextView name,score
            ,level,levelIcon,levelOverlay,
            desc,rank,moreBtn
                ,playerAdded,profileBtn
            ,loadingProgress;
    Methods methods = new Methods();
    /**
     * added starts from the argument or a token match in friendLeaderboards, and flips after a
     * successful add or remove. self is set when the token matches the current user. lock blocks a
     * second request while one is pending.
     */
    boolean added = false,self = false,lock = false;
    Classes classes = new Classes();
    RotateAnimation rotateAnimation;


    /**
     * Item IDs map to actions in onItemClick: 1 adds a friend, 2 removes one, 3 starts a game and
     * dismisses, and 4 opens the profile. The ID 3 entry starts with an empty title that
     * onCreateView fills with the chosen slogan. These lists are instance fields, so each dialog
     * builds its own item objects.
     */
    private List<Classes.OptionItem> addMenuList = Arrays.asList(
            classes.new OptionItem(
                    "افزودن به دوستان", 1), classes.new OptionItem("نمایش پروفایل", 4)
            , classes.new OptionItem("", 3));

    private List<Classes.OptionItem> removeMenuList = Arrays.asList(
            classes.new OptionItem(
                    "حذف از دوستان", 2), classes.new OptionItem("نمایش پروفایل", 4),
            classes.new OptionItem("", 3));



    /**
     * Its single entry gets the self slogan as title in onCreateView.
     */
    private List<Classes.OptionItem> selfMenuList = Arrays.asList(
                classes.new OptionItem("", 3));

    /**
     * Used for a friend when the dialog was opened from the follower list: it offers the profile
     * and play entries but no remove option.
     */
    private List<Classes.OptionItem> followerMenuList = Arrays.asList(classes.new OptionItem("نمایش پروفایل", 4),
            classes.new OptionItem("", 3));



    /**
     * Each slogan list holds two string resources. One index drawn from beatSlogans.size() is used
     * for whichever list applies, so all three lists must keep the same length.
     */
    List<Integer> beatSlogans = Arrays.asList(R.string.beat_slogan_1, R.string.beat_slogan_2);
    List<Integer> improveSlogans = Arrays.asList(R.string.improve_slogan_1, R.string.improve_slogan_2);
    List<Integer> selfSlogans = Arrays.asList(R.string.self_slogan_1, R.string.self_slogan_2);

    /**
     * Both handlers use the looper of the thread that constructs the dialog, so their runnables
     * run on that thread.
     */
    Handler mouthHandler = new Handler(), timeHandler = new Handler();




    /**
     * Each tick sets the mouth image by comparing this player's score with the user's high score:
     * m3 when lower, m4 otherwise. It then schedules mouthRunnable one second later to reset the
     * mouth and reposts itself after 3 seconds, so the loop runs until onDismiss removes it.
     */
    Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            if (getArguments().getInt("score") < ((MainActivity) getActivity()).applicationData.highScore) {
                imageMouth.setImageResource(R.drawable.m3);
            } else {
                imageMouth.setImageResource(R.drawable.m4);
            }
            // A fresh Handler is assigned on every tick, and onDismiss removes mouthRunnable from
            // whichever handler the field holds at that moment.
            mouthHandler = new Handler();
            mouthHandler.postDelayed(mouthRunnable, 1000);
            timeHandler.postDelayed(timeRunnable, 3000);
        }
    };


    /**
     * Resets the mouth to m0, ending the one-second expression that timeRunnable started.
     */
    Runnable mouthRunnable = new Runnable() {
        @Override
        public void run() {
            imageMouth.setImageResource(R.drawable.m0);
        }
    };



    /**
     * The more button sets this to a copy of one of the four lists, and onItemClick indexes into
     * it by the clicked position.
     */
    List<Classes.OptionItem> menuList;

    /**
     * Indexed by the wrapped name length in onCreateView. The wrap limit there is written as 25
     * and matches the size of this list.
     */
    List<Integer>colors = Arrays.asList(R.color.color1,R.color.color2,R.color.color3,R.color.color4,
            R.color.color5,R.color.color6,R.color.color7,R.color.color8,R.color.color9,R.color.color10,
            R.color.color11,R.color.color12,R.color.color13,R.color.color14,R.color.color15,R.color.color16,
            R.color.color17,R.color.color18,R.color.color19,R.color.color20,R.color.color21,R.color.color22,
            R.color.color23,R.color.color24,R.color.color25);


    /**
     * Stores the player under the keys name, token, rank, score, level, added and fromFollower.
     * Every later read goes through these keys, and fragment arguments survive recreation of the
     * dialog.
     */
    public static LeaderBoardDialog newInstance(String Name,String Token,int Rank,int Score,int Level,boolean added,boolean fromFollower) {
        LeaderBoardDialog f = new LeaderBoardDialog();
        Bundle args = new Bundle();
        args.putString("name" , Name);
        args.putString("token", Token);
        args.putInt("rank", Rank);
        args.putInt("score", Score);
        args.putInt("level", Level);
        args.putBoolean("added",added);
        args .putBoolean("fromFollower",fromFollower);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leaderboard_dialog, container, false);
        
        name = view.findViewById(R.id.leaderBoardName);
        score = view.findViewById(R.id.leaderBoardScore);
        
        level = view.findViewById(R.id.playerLevel);
        levelIcon = view.findViewById(R.id.playerLevelIcon);
        levelOverlay = view.findViewById(R.id.playerLevelOverlay);
        image = view.findViewById(R.id.leaderBoardImage);
        imageMouth = view.findViewById(R.id.leaderBoardImageMouth);
        background = view.findViewById(R.id.leaderBoardImageBackground);

        desc = view.findViewById(R.id.leaderBoardDesc);
        moreBtn = view.findViewById(R.id.moreBtn);
        playerAdded = view.findViewById(R.id.playerAdded);
        profileBtn = view.findViewById(R.id.profileBtn);
        loadingProgress = view.findViewById(R.id.loadingProgress);

        // Starts from the caller's flag. The scan below can still mark the player as a friend when
        // their token is in friendLeaderboards.
        added = getArguments().getBoolean("added");
        applicationData = (ApplicationData)getActivity().getApplication();


        // The spinner stays hidden until OpenProfile starts a request.
        loadingProgress.setVisibility(View.GONE);

        if(!added){
            // The scan stops at the first matching token, and an empty friend list leaves added
            // false.
            for (int j=0;j<applicationData.friendLeaderboards.size();j++){
                if(applicationData.friendLeaderboards.get(j).getToken().equals(getArguments().getString("token"))) {
                    added = true;
                    break;
                }
            }
        }

        if(added){
            playerAdded.setVisibility(View.VISIBLE);
        }else {
            playerAdded.setVisibility(View.GONE);
        }


        profileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenProfile();
            }
        });


        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lists are chosen in this order: the user's own card, then a friend from the
                // follower view (no remove option), then any other friend, then a non-friend. The
                // copy holds the same item objects, so the slogan titles set in onCreateView
                // appear in the popup.
                if(self){
                    menuList = new ArrayList<>(selfMenuList);
                }else if(added){
                    if(getArguments().getBoolean("fromFollower")){
                        menuList = new ArrayList<>(followerMenuList);
                    }else {
                        menuList = new ArrayList<>(removeMenuList);
                    }

                }else {
                    menuList = new ArrayList<>(addMenuList);
                }
                final ListPopupWindow popupWindow = new ListPopupWindow(getActivity());
                OptionsMenuAdapter adapter = new OptionsMenuAdapter(getActivity(), menuList);
                popupWindow.setAnchorView(moreBtn);
                popupWindow.setAdapter(adapter);
                // The popup width is fixed at 200 dp, converted to pixels by methods.DPtoPX.
                popupWindow.setWidth(methods.DPtoPX(200));

                popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Each ID is checked separately, and the popup itself is dismissed after
                        // any click.
                        if(menuList.get(i).getID() == 1){
                            AddFriend();
                        }

                        if(menuList.get(i).getID() == 2){
                            RemoveFriend();
                        }

                        if(menuList.get(i).getID() == 3){
                            ((MainActivity)getActivity()).StartPlaying();
                            dismiss();
                        }

                        if(menuList.get(i).getID() == 4){
                            OpenProfile();
                        }

                        popupWindow.dismiss();
                    }
                });
                popupWindow.show();
            }
        });


        // An empty name shows the generic player label with the default avatar.
        if(getArguments().getString("name").equals("")){
            name.setText(getString(R.string.player));
            image.setImageResource(R.drawable.image_0);
        }else {
            // stored as "imageIndex|displayName"
            String[]parts = getArguments().getString("name").split("\\|");
            // With a separator, parts[0] is parsed as the avatar index and parts[1] is shown. For
            // example, "7|Player" shows "Player" with avatar 7. A non-numeric prefix makes
            // parseInt throw NumberFormatException. Without a separator, the whole string is the
            // name.
            if(parts .length > 1){
                name.setText(parts[1]);
                methods.PopulateImage(getActivity() , Integer.parseInt(parts[0]),image);
            }else {
                name.setText(getArguments().getString("name"));
                image.setImageResource(R.drawable.image_0);
            }

        }

        // Score and level text pass through methods.ReplaceNumber. Both level icon layers take
        // their colour from MainActivity.GetLevelColor for the same level.
        score.setText(methods.ReplaceNumber(String.valueOf(getArguments().getInt("score"))));
        level.setText(methods.ReplaceNumber(String.valueOf(getArguments().getInt("level"))));
        levelIcon.setTextColor(ContextCompat.getColor(getActivity(),((MainActivity)getActivity()).GetLevelColor(getArguments().getInt("level"))));
        levelOverlay.setTextColor(ContextCompat.getColor(getActivity(),((MainActivity)getActivity()).GetLevelColor(getArguments().getInt("level"))));


        // One random index (0 or 1) serves whichever slogan list is used below. The card text and
        // the play menu entry therefore show the same slogan.
        int sloganIndex = new Random().nextInt(beatSlogans.size());




        // A token equal to applicationData.ud marks the user's own card: white circle, self
        // slogan, and the more, profile and friend-badge views hidden.
        if(getArguments().getString("token").equals(((MainActivity)getActivity()).applicationData.ud)){
            // The background must be a LayerDrawable whose iconColor layer is a GradientDrawable,
            // or these casts throw.
            GradientDrawable backgroundColor = (GradientDrawable) ((LayerDrawable) background.getBackground()).
                findDrawableByLayerId(R.id.iconColor);
            backgroundColor.setColor(ContextCompat.getColor(getActivity(),R.color.white));

            desc.setText(getString(selfSlogans.get(sloganIndex)));
            selfMenuList.get(0).setTitle(getString(selfSlogans.get(sloganIndex)));

            self = true;
            moreBtn.setVisibility(View.GONE);
            profileBtn.setVisibility(View.GONE);
            playerAdded.setVisibility(View.GONE);
        }else {

            // The circle colour is chosen by the length of the shown name, wrapped over the 25
            // entries in colors. For example, a 30-character name gives index 5 and the colour
            // color6.
            int colorIndex = String.valueOf(name.getText()).length();
            // For the non-negative lengths here, repeated subtraction gives the same result as
            // colorIndex % 25, and an empty name gives index 0.
            while(colorIndex >= 25 ){colorIndex = colorIndex - 25;}



            GradientDrawable backgroundColor = (GradientDrawable) ((LayerDrawable) background.getBackground()).
                    findDrawableByLayerId(R.id.iconColor);
            backgroundColor.setColor(ContextCompat.getColor(getActivity(),colors.get(colorIndex)));

            // The mouth loop runs only for other players, with its first tick 3 seconds after the
            // view is built.
            timeHandler.postDelayed(timeRunnable,3000);

            // A player below the user's high score gets an improve slogan, otherwise a beat
            // slogan. The same string titles the play entry (ID 3) of each non-self menu: index 2
            // in the add and remove lists, index 1 in the follower list.
            if(getArguments().getInt("score") < ((MainActivity)getActivity()).applicationData.highScore){
                desc.setText(getString(improveSlogans.get(sloganIndex)));
                addMenuList.get(2).setTitle(getString(improveSlogans.get(sloganIndex)));
                removeMenuList.get(2).setTitle(getString(improveSlogans.get(sloganIndex)));
                followerMenuList.get(1).setTitle(getString(improveSlogans.get(sloganIndex)));

            }else {
                desc.setText(getString(beatSlogans.get(sloganIndex)));
                addMenuList.get(2).setTitle(getString(beatSlogans.get(sloganIndex)));
                removeMenuList.get(2).setTitle(getString(beatSlogans.get(sloganIndex)));
                followerMenuList.get(1).setTitle(getString(beatSlogans.get(sloganIndex)));
            }
        }

        // Does the same as menu ID 3: starts a game and dismisses the dialog.
        view.findViewById(R.id.playBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).StartPlaying();
                dismiss();
            }
        });


        return view;
    }


    /**
     * Spins loadingProgress one full turn per second around its centre, repeating until
     * OpenProfile's callback cancels the animation.
     */
    void AnimateLoading(){
        rotateAnimation = new RotateAnimation(0,360,
                Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        loadingProgress.startAnimation(rotateAnimation);
    }


    /**
     * Offline, a ConsentDialog offers a retry that calls this method again. Online and unlocked,
     * it shows the spinner, dims the profile button and asks MainActivity for the player's friends
     * and followers by token. The result opens the profile fragment with the same argument values,
     * then dismisses this dialog.
     */
    void OpenProfile(){
        if(methods.isInternetAvailable(getActivity())){
            // While lock is set, a repeated tap does nothing. AddFriend and RemoveFriend share the
            // same flag, so any pending request blocks the others.
            if(!lock){
                lock=true;
                loadingProgress.setVisibility(View.VISIBLE);
                AnimateLoading();
                profileBtn.setAlpha(0.3f);

                ((MainActivity)getActivity()).GetUserFriends(getArguments().getString("token")
                        , new MainActivity.ProfileListener() {
                            @Override
                            public void onResult(String friends , String follower) {
                                // The callback can arrive after the dialog is gone. isAdded() then
                                // skips all UI work, and lock stays set on that discarded
                                // instance.
                                if(isAdded()){
                                    if(rotateAnimation != null){
                                        rotateAnimation.cancel();
                                    }

                                    lock = false;
                                    loadingProgress.setVisibility(View.GONE);
                                    profileBtn.setAlpha(1);
                                    ((MainActivity)getActivity()).OpenProfileFragment(friends,follower,
                                            getArguments().getString("name"),getArguments().getString("token"),
                                            getArguments().getInt("rank"),getArguments().getInt("score"),
                                            getArguments().getInt("level"),added,getArguments().getBoolean("fromFollower"));
                                    dismiss();
                                }
                            }
                        });

            }
        }else {
            // The reject label is an empty string, and onReject takes no action here.
            ConsentDialog consentDialog = ConsentDialog.newInstance(getString(R.string.no_internet),
                    getString(R.string.no_internet_desc),getString(R.string.try_again),"");
            consentDialog.SetListener(new ConsentDialog.OnSetClickListener() {
                @Override
                public void onAccept() {
                    OpenProfile();
                }

                @Override
                public void onReject() {
                }
            });
            consentDialog.show(getActivity().getSupportFragmentManager(),"consentDialog");
        }
    }





    /**
     * Offline, it shows the retry prompt. With no logged-in user, it offers the login screen
     * instead of sending a request. Otherwise it sends the add request and passes the raw result
     * to UpdateFriendResults with mode 1. On success it marks the player added, dismisses and
     * switches to the friend tab; on failure it shows a toast and unlocks so the user can try
     * again.
     */
    void AddFriend(){
        if(methods.isInternetAvailable(getActivity())){
            if(applicationData.user == null){
                ConsentDialog consentDialog = ConsentDialog.newInstance(getString(R.string.login_prompt),
                        getString(R.string.login_add_desc),getString(R.string.login),getString(R.string.skip));
                consentDialog.SetListener(new ConsentDialog.OnSetClickListener() {
                    @Override
                    public void onAccept() {
                        ((MainActivity)getActivity()).OpenLoginActivity();
                    }

                    @Override
                    public void onReject() {
                    }
                });
                consentDialog.show(getActivity().getSupportFragmentManager(),"consentDialog");
            }else  if(!lock){
                lock=true;
                ((MainActivity)getActivity()).AddFriend(getArguments().getString("token"), new MainActivity.ResultListener() {
                    @Override
                    public void onResult(String result) {
                        if(isAdded()){
                            ((MainActivity)getActivity()).UpdateFriendResults(result, 1, new MainActivity.OkayListener() {
                                @Override
                                public void onResult(boolean isOkay) {
                                    // Checked again because the dialog may have been detached by
                                    // the time this second callback runs.
                                    if(isAdded()){
                                        lock = false;
                                        if(isOkay){
                                            added = true;
                                            dismiss();
                                            ((MainActivity)getActivity()).GoToFriendTab();
                                        }else {
                                            Toast.makeText(getActivity(), R.string.add_error, Toast.LENGTH_LONG).show();
                                        }
                                    }

                                }
                            });
                        }

                    }
                });
            }
        }else {
            ConsentDialog consentDialog = ConsentDialog.newInstance(getString(R.string.no_internet),
                    getString(R.string.no_internet_desc),getString(R.string.try_again),"");
            consentDialog.SetListener(new ConsentDialog.OnSetClickListener() {
                @Override
                public void onAccept() {
                    AddFriend();
                }

                @Override
                public void onReject() {
                }
            });
            consentDialog.show(getActivity().getSupportFragmentManager(),"consentDialog");
        }
    }



    /**
     * Mirrors AddFriend, using the remove request and mode 2. Success clears added; failure shows
     * the generic error toast instead of add_error.
     */
    void RemoveFriend(){
        if(methods.isInternetAvailable(getActivity())){
            if(applicationData.user == null){
                ConsentDialog consentDialog = ConsentDialog.newInstance(getString(R.string.login_prompt),
                        getString(R.string.login_add_desc),getString(R.string.login),getString(R.string.skip));
                consentDialog.SetListener(new ConsentDialog.OnSetClickListener() {
                    @Override
                    public void onAccept() {
                        ((MainActivity)getActivity()).OpenLoginActivity();
                    }

                    @Override
                    public void onReject() {
                    }
                });
                consentDialog.show(getActivity().getSupportFragmentManager(),"consentDialog");
            }else if(!lock){
                lock=true;
                ((MainActivity)getActivity()).RemoveFriend(getArguments().getString("token"), new MainActivity.ResultListener() {
                    @Override
                    public void onResult(String result) {
                        if(isAdded()){
                            ((MainActivity)getActivity()).UpdateFriendResults(result, 2, new MainActivity.OkayListener() {
                                @Override
                                public void onResult(boolean isOkay) {
                                    if(isAdded()){
                                        lock = false;
                                        if(isOkay){
                                            added = false;
                                            dismiss();
                                            ((MainActivity)getActivity()).GoToFriendTab();
                                        }else {
                                            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                                        }
                                    }

                                }
                            });
                        }

                    }
                });
            }
        }else {
            ConsentDialog consentDialog = ConsentDialog.newInstance(getString(R.string.no_internet),
                    getString(R.string.no_internet_desc),getString(R.string.try_again),"");
            consentDialog.SetListener(new ConsentDialog.OnSetClickListener() {
                @Override
                public void onAccept() {
                    RemoveFriend();
                }

                @Override
                public void onReject() {
                }
            });
            consentDialog.show(getActivity().getSupportFragmentManager(),"consentDialog");
        }
    }

    /**
     * The no-title feature must be requested before super.onActivityCreated, where DialogFragment
     * sets the dialog's content view. requestFeature has to run before content is set.
     */
    @Override
    public void onActivityCreated(Bundle arg0) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog ().getWindow().getAttributes().windowAnimations = R.style.fade_animation;
        super.onActivityCreated(arg0);
    }


    /**
     * Sizing happens here because the dialog window exists by now. Phones get 98% of the screen
     * width and tablets 50%, with height wrapping the content. For example, a 1080 px wide phone
     * gets (int) 1058.4 = 1058 px.
     */
    @Override
    public void onResume() {
        super.onResume();
        Window win = getDialog().getWindow();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = (int)(displaymetrics.widthPixels * 0.98);
        if(methods.isTablet(getActivity())){
            width = (int)(displaymetrics.widthPixels * 0.5);
        }

        win.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        win.setGravity(Gravity.CENTER);

    }


    /**
     * Removing timeRunnable stops the reposting. mouthRunnable is removed from the current
     * mouthHandler so no pending mouth reset fires after dismissal.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if(timeHandler != null){
            timeHandler.removeCallbacks(timeRunnable);
        }

        if(mouthHandler != null){
            mouthHandler.removeCallbacks(mouthRunnable);
        }
    }

}
