/*
 * Shows the avatar ids stored in preferences as tappable images, marks the one in USER_IMAGE, and
 * fills the name from USER_NAME. Tapping an avatar changes selectedImage and redraws the marks.
 * Accepting cleans the name and, only when it is not blank, stores name and image, closes, and
 * calls the listener. Rejecting closes without storing anything, so avatar taps are dropped.
 */
package com.lorlatia.mathgame.Dialogs;

import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlatia.mathgame.R;


/**
 * Edits the player's name and avatar. The avatars offered are the stored public (AVATARS) and own
 * (MY_AVATARS) lists; accepting stores USER_NAME and USER_IMAGE.
 */
public class EditDialog extends CustomDialogFragment {

    /**
     * Called after the dialog closes: onAccept once the new values are stored, onReject when the
     * reject button closed it without storing.
     */
    public interface OnSetClickListener {
        void onAccept();

        void onReject();
    }

    OnSetClickListener listener;
    EditText nameValue;
    LinearLayout avatarHolder;
    TextView acceptBtn, rejectBtn;
    /**
     * The avatar id to store. It starts from USER_IMAGE (default 1) and changes on each avatar
     * tap.
     */
    int selectedImage = 1;

    public static EditDialog newInstance() {
        EditDialog f = new EditDialog();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_dialog, container, false);
        nameValue = view.findViewById(R.id.nameValue);
        avatarHolder = view.findViewById(R.id.avatarHolder);
        acceptBtn = view.findViewById(R.id.acceptBtn);
        rejectBtn = view.findViewById(R.id.rejectBtn);

        // final so the accept handler can write back to the same preferences.
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
        nameValue.setText(SP.getString("USER_NAME", ""));
        selectedImage = SP.getInt("USER_IMAGE", 1);

        // "1,2,3" and "7,8" give 1,2,3,7,8; an empty list leaves an empty piece, which is skipped.
        String all = SP.getString("AVATARS", "") + "," + SP.getString("MY_AVATARS", "");
        // Each piece becomes one avatar. An id found in both lists is added twice, and both copies
        // are marked when it is chosen.
        for (String piece : all.split(",")) {
            if (piece.equals(""))
                continue;
            AddAvatar(avatarHolder, Integer.parseInt(piece)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // AddAvatar tagged the image with its id, so the tag gives that id back.
                    selectedImage = (Integer) v.getTag();
                    MarkSelected();
                }
            });
        }
        // Run once all avatars exist, so the stored image starts marked and the others faded. If
        // the stored id is in neither list, every avatar is faded.
        MarkSelected();

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intro's rule: "|" separates image and name on the server, so it becomes a
                // space; a name that is empty after trimming is refused.
                String name = String.valueOf(nameValue.getText()).replace("|", " ").trim();
                if (name.equals("")) {
                    // A refused name bounces the field; the dialog stays open and nothing is
                    // stored.
                    ObjectAnimator animY = ObjectAnimator.ofFloat(nameValue, "translationY", -20, 0);
                    animY.setDuration(1000);
                    animY.setInterpolator(new BounceInterpolator());
                    animY.start();
                } else {
                    SharedPreferences.Editor editor = SP.edit();
                    editor.putString("USER_NAME", name);
                    editor.putInt("USER_IMAGE", selectedImage);
                    // apply writes to disk in the background but changes the in-memory values at
                    // once, so a listener reading USER_NAME sees the new name.
                    editor.apply();
                    // Closed before the listener runs, as in ConsentDialog.
                    dismiss();
                    if (listener != null)
                        listener.onAccept();
                }
            }
        });

        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.onReject();
            }
        });

        return view;
    }

    /**
     * The chosen avatar gets a coloured circle behind it and full opacity; the others are faded.
     */
    void MarkSelected() {
        // Every child is checked by its tag; a child without a tag is treated as not chosen.
        for (int i = 0; i < avatarHolder.getChildCount(); i++) {
            View child = avatarHolder.getChildAt(i);
            // The cast unboxes the tag, so == compares int values, not Integer objects.
            if (child.getTag() != null && (Integer) child.getTag() == selectedImage) {
                // Each marked child gets a new circle, filled with colorAccent, behind its padded
                // image.
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                child.setBackground(circle);
                child.setAlpha(1f);
            } else {
                // Clearing the background removes the circle from the avatar chosen before.
                child.setBackground(null);
                child.setAlpha(0.5f);
            }
        }
    }

    /**
     * Read at tap time, so it can be set after the dialog is shown.
     */
    public void SetListener(OnSetClickListener listener) {
        this.listener = listener;
    }
}
