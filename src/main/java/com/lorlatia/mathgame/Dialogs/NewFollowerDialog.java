package com.lorlatia.mathgame.Dialogs;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

/**
 * Tells the player how many new players follow them: newCount minus lastCount.
 */
public class NewFollowerDialog extends CustomDialogFragment {

    TextView newFollowerDesc;
    Methods methods = new Methods();

    public static NewFollowerDialog newInstance(int lastCount, int newCount) {
        NewFollowerDialog f = new NewFollowerDialog();
        Bundle args = new Bundle();
        args.putInt("lastCount", lastCount);
        args.putInt("newCount", newCount);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_follower_dialog, container, false);
        newFollowerDesc = view.findViewById(R.id.newFollowerDesc);

        // For example, 3 before and 5 now gives 2.
        int count = getArguments().getInt("newCount") - getArguments().getInt("lastCount");
        newFollowerDesc.setText(methods.ReplaceNumber(getString(R.string.new_follower_desc, String.valueOf(count))));

        view.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.fade_animation;
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Window win = getDialog().getWindow();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = (int) (displaymetrics.widthPixels * 0.9);
        if (methods.isTablet(getActivity()))
            width = (int) (displaymetrics.widthPixels * 0.5);
        win.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        win.setGravity(Gravity.CENTER);
    }
}
