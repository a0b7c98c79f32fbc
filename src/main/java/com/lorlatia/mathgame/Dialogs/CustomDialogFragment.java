package com.lorlatia.mathgame.Dialogs;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs. Subclasses inflate their own layout in onCreateView and remove the
 * title in onActivityCreated.
 */
public class CustomDialogFragment extends DialogFragment {

}
