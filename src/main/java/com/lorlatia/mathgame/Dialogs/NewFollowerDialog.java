/*
 * Shows a dialog with the number of new followers. newInstance keeps the old and new counts in the
 * arguments, onCreateView subtracts them for the text, and the OK button dismisses it.
 */
package com.lorlatia.mathgame.Dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

/**
 * Tells the player how many new players follow them: newCount minus lastCount.
 */
public class NewFollowerDialog extends CustomDialogFragment {

    TextView newFollowerDesc;
    Methods methods = new Methods();

    /**
     * Both counts are stored unchanged; the difference is worked out only when the view is built.
     */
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
        // The count is formatted into new_follower_desc first, and the whole string is then passed
        // through ReplaceNumber.
        newFollowerDesc.setText(methods.ReplaceNumber(getString(R.string.new_follower_desc, String.valueOf(count))));

        view.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
