// Stand-in for the maker's homescreen-ui dialogs library (not served): picks the content fragment for a dialog type.
package com.norletor.homescreen.ui.commondialogs.fragments;

import com.norletor.homescreen.ui.commondialogs.parameters.AlertDialogParameters;
import com.norletor.homescreen.ui.commondialogs.types.DialogType;

public final class DialogFragmentFactory {
    private DialogFragmentFactory() {
    }

    /** ALERT_DIALOG, the only type, has no content fragment. */
    public static BaseDialogFragment getDialogFragment(DialogType type, AlertDialogParameters<?> parameters) {
        return null;
    }
}
