/*
 * Wraps the update-card progress layout, a ConstraintLayout root holding one TextView with ID
 * message, so that callers can set the message text. inflate builds the tree and optionally
 * attaches it. bind finds the TextView or throws a NullPointerException with its resource name.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartsignin.R;

public final class UpdateCardProgressBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView message;

    private UpdateCardProgressBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView message) {
        this.rootView = rootView;
        this.message = message;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static UpdateCardProgressBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static UpdateCardProgressBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The last argument stays false so that the layout's own root is returned for binding;
        // parent only supplies layout params. addView below attaches the root when attachToParent
        // is true, which needs a non-null parent.
        View root = inflater.inflate(R.layout.update_card_progress, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static UpdateCardProgressBinding bind(@NonNull View rootView) {
        int id = R.id.message;
        TextView message = ViewBindings.findChildViewById(rootView, id);
        if (message == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // Casting assumes the layout root is a ConstraintLayout.
        return new UpdateCardProgressBinding((ConstraintLayout) rootView, message);
    }
}
