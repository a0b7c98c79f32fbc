package com.lorlatia.mathgame.Dialogs;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlatia.mathgame.Adapters.HelpPagerAdapter;
import com.lorlatia.mathgame.R;

/**
 * Full-screen help: how to play, how to practise and about friends, one page each. MainActivity
 * gives it the FullDialog style.
 */
public class HelpDialog extends CustomDialogFragment {

    ViewPager helpPager;
    int[] layouts = {R.layout.help_page_1, R.layout.help_page_2, R.layout.help_page_3};

    /**
     * fromHome tells whether the help was opened from the home screen; it is only kept in the
     * arguments.
     */
    public static HelpDialog newInstance(boolean fromHome) {
        HelpDialog f = new HelpDialog();
        Bundle args = new Bundle();
        args.putBoolean("fromHome", fromHome);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_dialog, container, false);
        helpPager = view.findViewById(R.id.helpPager);
        helpPager.setAdapter(new HelpPagerAdapter(getActivity(), layouts));

        view.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fills the screen, as the FullDialog style intends.
        if (getDialog() != null)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
