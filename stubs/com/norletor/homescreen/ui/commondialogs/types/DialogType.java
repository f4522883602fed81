// Stand-in for the maker's homescreen-ui dialogs library (not served): the kinds of dialog content.
package com.norletor.homescreen.ui.commondialogs.types;

public enum DialogType {
    /** Title, message and buttons only, with no content fragment. */
    ALERT_DIALOG
}
