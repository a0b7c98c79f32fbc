/*
 * Shows a title, a description and one or two buttons, all taken from strings stored in the
 * fragment's arguments. Either button closes the dialog first and then calls the listener set
 * through SetListener, when there is one.
 */
package com.lorlatia.mathgame.Dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlatia.mathgame.R;

/**
 * A question with an accept and a reject button. Both call the listener and close the dialog;
 * an empty reject text hides the reject button.
 */
public class ConsentDialog extends CustomDialogFragment {

    /**
     * onAccept follows a tap on the accept button and onReject a tap on the reject button. Closing
     * the dialog any other way calls neither.
     */
    public interface OnSetClickListener {
        void onAccept();

        void onReject();
    }

    OnSetClickListener listener;
    TextView title, desc, acceptBtn, rejectBtn;

    /**
     * Pass "" as reject to get a dialog with only the accept button.
     */
    public static ConsentDialog newInstance(String title, String desc, String accept, String reject) {
        ConsentDialog f = new ConsentDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("desc", desc);
        args.putString("accept", accept);
        args.putString("reject", reject);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.consent_dialog, container, false);
        title = view.findViewById(R.id.consentTitle);
        desc = view.findViewById(R.id.consentDesc);
        acceptBtn = view.findViewById(R.id.acceptBtn);
        rejectBtn = view.findViewById(R.id.rejectBtn);

        title.setText(getArguments().getString("title"));
        desc.setText(getArguments().getString("desc"));
        acceptBtn.setText(getArguments().getString("accept"));

        String reject = getArguments().getString("reject");
        // null covers a bundle without the key. In either case the button is GONE and takes no
        // space.
        if (reject == null || reject.equals("")) {
            rejectBtn.setVisibility(View.GONE);
        } else {
            rejectBtn.setText(reject);
        }

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed first, so a listener that opens this dialog again (retry) is not
                // dismissed with it.
                dismiss();
                // A missing listener is allowed; the button then only closes the dialog.
                if (listener != null)
                    listener.onAccept();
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
     * The click handlers read this field at tap time, so it can be set after show().
     */
    public void SetListener(OnSetClickListener listener) {
        this.listener = listener;
    }
}
