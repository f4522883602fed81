// Stand-in for the maker's homescreen-ui dialogs library (not served): shows, updates and dismisses one DialogContainerFragment in a FragmentManager.
package com.norletor.homescreen.ui.commondialogs;

import android.app.FragmentManager;

import com.norletor.homescreen.ui.commondialogs.callbacks.DialogCallback;
import com.norletor.homescreen.ui.commondialogs.fragments.DialogContainerFragment;
import com.norletor.homescreen.ui.commondialogs.parameters.AlertDialogParameters;

public class DialogManager {
    private final FragmentManager fragmentManager;

    public DialogManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    private DialogContainerFragment shownDialog() {
        return (DialogContainerFragment) fragmentManager.findFragmentByTag(DialogContainerFragment.TAG);
    }

    /** A dialog already on screen is updated in place rather than stacked. */
    public void showDialog(AlertDialogParameters<?> parameters, DialogCallback callback) {
        DialogContainerFragment dialog = shownDialog();
        if (dialog != null && dialog.getView() != null) {
            dialog.updateDialog(parameters, callback);
        } else {
            DialogContainerFragment.newInstance(parameters).showDialog(fragmentManager, callback);
        }
    }

    public void dismissDialog() {
        DialogContainerFragment dialog = shownDialog();
        if (dialog != null) {
            dialog.dismissDialog();
        }
    }

    public boolean isDialogShowing() {
        return shownDialog() != null;
    }
}
