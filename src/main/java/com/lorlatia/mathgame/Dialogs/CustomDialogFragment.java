package com.lorlatia.mathgame.Dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

/**
 * Base of the app's dialogs: no title, a fade in and out, and a centred window 90% of the screen
 * wide (50% on tablets) that wraps its content. A dialog that needs another size sets it after
 * super.onStart().
 */
public class CustomDialogFragment extends DialogFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // requestFeature must run before super.onActivityCreated, which sets the content view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.fade_animation;
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int width = (int) (displaymetrics.widthPixels * 0.9);
            if (new Methods().isTablet(getActivity()))
                width = (int) (displaymetrics.widthPixels * 0.5);
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            getDialog().getWindow().setGravity(Gravity.CENTER);
        }
    }

    /**
     * Adds avatar id to holder as a 64 dp image tagged with its id, and returns the image.
     */
    ImageView AddAvatar(LinearLayout holder, int id) {
        Methods methods = new Methods();
        int size = methods.DPtoPX(64);
        int margin = methods.DPtoPX(4);
        ImageView imageView = new ImageView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(params);
        imageView.setPadding(margin, margin, margin, margin);
        imageView.setTag(id);
        methods.PopulateImage(getActivity(), id, imageView);
        holder.addView(imageView);
        return imageView;
    }
}
