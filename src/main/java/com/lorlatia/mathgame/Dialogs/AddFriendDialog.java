/*
 * Reads a friend's mail or token. When the value is not blank and the device is online, it sends
 * the value through MainActivity.AddFriend and passes the reply to UpdateFriendResults, whose okay
 * flag chooses between closing and an error toast. The lock field and the faded button keep one
 * request in flight until that second callback. When offline, a consent dialog offers a retry that
 * runs the same checks again. Each callback tests isAdded first, because the dialog may be gone
 * before a reply arrives.
 */
package com.lorlatia.mathgame.Dialogs;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlatia.mathgame.MainActivity;
import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Adds a friend by mail or token. On success the dialog closes and the friends tab is shown.
 */
public class AddFriendDialog extends CustomDialogFragment {

    EditText friendValue;
    TextView addBtn, closeBtn;
    Methods methods = new Methods();
    /**
     * Set while a request runs, so a second tap sends nothing. Released when the reply is applied.
     */
    boolean lock = false;

    /**
     * Takes no parameters; the bundle is left empty.
     */
    public static AddFriendDialog newInstance() {
        AddFriendDialog f = new AddFriendDialog();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_friend_dialog, container, false);
        friendValue = view.findViewById(R.id.friendValue);
        addBtn = view.findViewById(R.id.addBtn);
        closeBtn = view.findViewById(R.id.closeBtn);

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddFriend();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    void AddFriend() {
        // Surrounding spaces are removed, so a value of only spaces counts as empty.
        String value = String.valueOf(friendValue.getText()).trim();
        if (value.equals("")) {
            // Same bounce as the intro's empty name; nothing is sent.
            ObjectAnimator animY = ObjectAnimator.ofFloat(friendValue, "translationY", -20, 0);
            // The field starts 20 px higher and bounces down to rest over one second.
            animY.setDuration(1000);
            animY.setInterpolator(new BounceInterpolator());
            animY.start();
            return;
        }
        // Connectivity is checked on every attempt, retries included.
        if (methods.isInternetAvailable(getActivity())) {
            if (!lock) {
                lock = true;
                // The faded button shows the lock to the user; both are undone only in the final
                // callback.
                addBtn.setAlpha(0.3f);
                // The value goes into a form body, so "@", "+" or "&" in a mail are encoded.
                String encoded = value;
                try {
                    // UTF-8 is a standard charset, so this catch is not expected to run.
                    encoded = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ((MainActivity) getActivity()).AddFriend(encoded, new MainActivity.ResultListener() {
                    @Override
                    public void onResult(String result) {
                        // The request can finish after the dialog was dismissed; without isAdded,
                        // getActivity could be null here.
                        if (isAdded()) {
                            ((MainActivity) getActivity()).UpdateFriendResults(result, 1, new MainActivity.OkayListener() {
                                @Override
                                public void onResult(boolean isOkay) {
                                    if (isAdded()) {
                                        // Released for both outcomes, so a failed add can be
                                        // retried from the same open dialog.
                                        lock = false;
                                        addBtn.setAlpha(1f);
                                        if (isOkay) {
                                            dismiss();
                                            ((MainActivity) getActivity()).GoToFriendTab();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.add_error, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // Accepting retries with the field's value at that time.
            ConsentDialog consentDialog = ConsentDialog.newInstance(getString(R.string.no_internet),
                    getString(R.string.no_internet_desc), getString(R.string.try_again), "");
            // The empty reject text given above hides the consent dialog's second button, leaving
            // only the retry.
            consentDialog.SetListener(new ConsentDialog.OnSetClickListener() {
                @Override
                public void onAccept() {
                    // The retry may come after this dialog was closed; it then does nothing.
                    if (isAdded())
                        AddFriend();
                }

                @Override
                public void onReject() {
                }
            });
            consentDialog.show(getActivity().getSupportFragmentManager(), "consentDialog");
        }
    }
}
