/*
 * Shows a full-screen, non-cancelable ad dialog whose close button works only after a 3-second
 * lock. onCreateView initializes the Advertise view, dims the button and posts a delayed task that
 * unlocks and brightens it. A click after unlock calls the listener's onAccept and dismisses, so
 * SetListener must be called before the dialog is shown. onStart fills and fully dims the window,
 * and onActivityCreated removes the title and sets a fade animation.
 */
package com.lorlatia.mathgame.Dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;
import com.webmarketer.publisher.Advertise;

public class AdDialog extends CustomDialogFragment  {

    /**
     * Called once the user closes the dialog after the lock has ended.
     */
    public interface OnSetClickListener {
        public void onAccept();


    }

    OnSetClickListener listener;
    TextView closeBtn;
    Advertise adHolder;
    Methods methods = new Methods();
    /**
     * Stays true until the delayed task runs; the click handler ignores taps while it is set.
     */
    boolean closeLock = true;

    public static AdDialog newInstance() {
        AdDialog f = new AdDialog();

        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.ad_dialog, container, false);
        // The back key and outside taps can't dismiss the dialog, so the unlocked close button is
        // the only way out.
        setCancelable(false);
        closeBtn = view.findViewById(R.id.closeBtn);
        adHolder = view.findViewById(R.id.adHolder);
        adHolder.initialize(getActivity(), "YOUR_ADVERTISE_APP_ID");

        // At 40% alpha the button looks disabled during the 3000 ms lock.
        closeBtn.setAlpha(.4f);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeLock = false;
                closeBtn.setAlpha(1f);
            }
        }, 3000);


        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!closeLock) {
                    // listener is null if SetListener was never called, and this call then throws.
                    listener.onAccept();
                    dismiss();
                }
            }
        });



        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);

            WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            // A dim amount of 1.0 darkens everything behind the window completely.
            windowParams.dimAmount = 1.0f;
            windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialog.getWindow().setAttributes(windowParams);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // requestFeature must come before content is set, and super.onActivityCreated sets the
        // dialog's content view, so this line has to stay above the super call.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.fade_animation;
        super.onActivityCreated(savedInstanceState);

    }

    public void SetListener(OnSetClickListener listener) {
        this.listener = listener;
    }


}
