// Stand-in for the maker's homescreen-ui dialogs library (not served): what the dialog reports back to its owner.
package com.norletor.homescreen.ui.commondialogs.callbacks;

import android.util.SparseArray;

public abstract class DialogCallback {
    /** buttonId is DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL; results hold what the dialog's content collected. */
    public abstract void onButtonClicked(int buttonId, SparseArray<String> results);

    /** Closed without a button, e.g. cancelled or dismissed by its owner. */
    public void onDialogDismissed() {
    }
}
