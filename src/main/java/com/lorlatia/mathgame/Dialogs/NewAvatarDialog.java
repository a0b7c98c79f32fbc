/*
 * Builds a dialog that states how many avatars arrived and lists them. newInstance stores the
 * count and a copy of the ids in the arguments, and onCreateView reads both back to fill the text
 * and the holder; the OK button dismisses it.
 */
package com.lorlatia.mathgame.Dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the player that new avatars came and shows them.
 */
public class NewAvatarDialog extends CustomDialogFragment {

    TextView newAvatarDesc;
    LinearLayout newAvatarHolder;
    Methods methods = new Methods();

    public static NewAvatarDialog newInstance(int count, List<Integer> newAvatarIds) {
        NewAvatarDialog f = new NewAvatarDialog();
        Bundle args = new Bundle();
        args.putInt("count", count);
        // The ids are copied into an ArrayList because a Bundle stores integer lists only as
        // ArrayList<Integer>.
        args.putIntegerArrayList("ids", new ArrayList<>(newAvatarIds));
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_avatar_dialog, container, false);
        newAvatarDesc = view.findViewById(R.id.newAvatarDesc);
        newAvatarHolder = view.findViewById(R.id.newAvatarHolder);

        newAvatarDesc.setText(methods.ReplaceNumber(getString(R.string.new_avatar_desc,
                String.valueOf(getArguments().getInt("count")))));

        // A null list (no "ids" entry) is skipped. Each id is handed to AddAvatar with the holder
        // in list order, so a repeated id is passed twice.
        List<Integer> ids = getArguments().getIntegerArrayList("ids");
        if (ids != null) {
            for (int id : ids)
                AddAvatar(newAvatarHolder, id);
        }

        view.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
