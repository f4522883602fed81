// Stand-in for the maker's homescreen-ui dialogs library (not served): base of the content fragments that DialogContainerFragment hosts.
package com.norletor.homescreen.ui.commondialogs.fragments;

import android.app.Fragment;

public abstract class BaseDialogFragment extends Fragment {
    public static final String TAG = "BaseDialogFragment";

    /** Implemented by the container: a content fragment reports its input and button states through it. */
    public interface Callback {
        void setSingleDialogResult(int id, String value);

        void addMultiDialogResult(int id, String value);

        void setButtonsEnabled(boolean enabled);

        void setPositiveEnabled(boolean enabled);
    }
}
