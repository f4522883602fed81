/*
 * Binds the no-connection layout: a ConstraintLayout root with Ethernet and Wi-Fi
 * RippleEffectButtons, a Guideline and a TextView for the message. inflate creates the tree,
 * attaches it to parent only on request, and calls bind. bind looks up the four children by ID in
 * field order. The first ID not found is turned into its resource name and thrown in a
 * NullPointerException, and nothing is returned in that case.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.homescreen.ui.RippleEffectButton;
import com.norletor.smartsignin.R;

public final class ViewNoConnectionBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RippleEffectButton ethernetButton;

    /**
     * Held because bind requires the Guideline to exist; it is a ConstraintLayout helper that
     * positions other children and is not drawn.
     */
    @NonNull
    public final Guideline guideLine;

    @NonNull
    public final TextView noConnectionMessage;

    @NonNull
    public final RippleEffectButton wifiButton;

    private ViewNoConnectionBinding(@NonNull ConstraintLayout rootView,
            @NonNull RippleEffectButton ethernetButton, @NonNull Guideline guideLine,
            @NonNull TextView noConnectionMessage, @NonNull RippleEffectButton wifiButton) {
        this.rootView = rootView;
        this.ethernetButton = ethernetButton;
        this.guideLine = guideLine;
        this.noConnectionMessage = noConnectionMessage;
        this.wifiButton = wifiButton;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewNoConnectionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewNoConnectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false gives the inflated views parent-appropriate layout params
        // without attaching them. Any attachment is done by addView, so the layout root, not the
        // parent, is what gets bound.
        View root = inflater.inflate(R.layout.view_no_connection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewNoConnectionBinding bind(@NonNull View rootView) {
        // Set before each lookup, so when a lookup fails and control breaks out of missingId it
        // still holds the failed ID; for example, it holds R.id.guide_line if only the Guideline
        // is absent.
        int id;
        missingId: {
            id = R.id.ethernetButton;
            RippleEffectButton ethernetButton = ViewBindings.findChildViewById(rootView, id);
            if (ethernetButton == null) {
                break missingId;
            }

            id = R.id.guide_line;
            Guideline guideLine = ViewBindings.findChildViewById(rootView, id);
            if (guideLine == null) {
                break missingId;
            }

            id = R.id.no_connection_message;
            TextView noConnectionMessage = ViewBindings.findChildViewById(rootView, id);
            if (noConnectionMessage == null) {
                break missingId;
            }

            id = R.id.wifiButton;
            RippleEffectButton wifiButton = ViewBindings.findChildViewById(rootView, id);
            if (wifiButton == null) {
                break missingId;
            }

            return new ViewNoConnectionBinding((ConstraintLayout) rootView, ethernetButton,
                    guideLine, noConnectionMessage, wifiButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
