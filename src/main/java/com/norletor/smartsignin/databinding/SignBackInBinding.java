/*
 * Wraps the sign-back-in layout, whose root must be a ConstraintLayout, together with its two
 * TextViews id_label and id_trace. inflate builds the view tree and passes it to bind. bind finds
 * both children by ID, or fails with a NullPointerException naming the first one missing.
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

public final class SignBackInBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView idLabel;

    @NonNull
    public final TextView idTrace;

    private SignBackInBinding(@NonNull ConstraintLayout rootView, @NonNull TextView idLabel,
            @NonNull TextView idTrace) {
        this.rootView = rootView;
        this.idLabel = idLabel;
        this.idTrace = idTrace;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SignBackInBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SignBackInBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToParent false so that the layout's own root is returned rather than
        // the parent. parent is still passed so that its layout params apply, and attaching
        // happens below only when asked. If attachToParent is true, parent must not be null.
        View root = inflater.inflate(R.layout.sign_back_in, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SignBackInBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.id_label;
            TextView idLabel = ViewBindings.findChildViewById(rootView, id);
            if (idLabel == null) {
                break missingId;
            }

            id = R.id.id_trace;
            TextView idTrace = ViewBindings.findChildViewById(rootView, id);
            if (idTrace == null) {
                break missingId;
            }

            // The cast throws ClassCastException if bind is called on a root that is not a
            // ConstraintLayout.
            return new SignBackInBinding((ConstraintLayout) rootView, idLabel, idTrace);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
