// Stand-in for the maker's homescreen-ui dialogs library (not served): the text-and-QR-code content type that DialogContainerFragment checks for; no dialog type here creates it.
package com.norletor.homescreen.ui.commondialogs.fragments;

public class TextAndQRCodeDialogFragment extends BaseDialogFragment {
}
