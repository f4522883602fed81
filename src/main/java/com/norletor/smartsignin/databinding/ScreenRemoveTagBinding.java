/*
 * Binds the remove-tag screen. inflate puts the layout's views directly into a parent and then
 * runs bind on that parent. bind finds two RippleEffectButton children and two nested layouts by
 * ID and wraps them together in one object. The nested header views are handed to their own
 * binding classes' bind methods. The first ID not found ends binding with a NullPointerException
 * naming that resource.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.homescreen.ui.RippleEffectButton;
import com.norletor.smartsignin.R;

public final class ScreenRemoveTagBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final RippleEffectButton bCancel;

    @NonNull
    public final RippleEffectButton bRemove;

    @NonNull
    public final NfcHeaderSmallBinding header;

    @NonNull
    public final LHeaderTitleBinding headerTitle;

    private ScreenRemoveTagBinding(@NonNull View rootView, @NonNull RippleEffectButton bCancel,
            @NonNull RippleEffectButton bRemove, @NonNull NfcHeaderSmallBinding header,
            @NonNull LHeaderTitleBinding headerTitle) {
        this.rootView = rootView;
        this.bCancel = bCancel;
        this.bRemove = bRemove;
        this.header = header;
        this.headerTitle = headerTitle;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ScreenRemoveTagBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // The parent itself becomes the bound root, so a null parent is refused at once with a
        // NullPointerException carrying the argument name.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // This overload attaches the inflated views to parent, so bind can then find them as the
        // parent's descendants.
        inflater.inflate(R.layout.screen_remove_tag, parent);
        return bind(parent);
    }

    @NonNull
    public static ScreenRemoveTagBinding bind(@NonNull View rootView) {
        // Set before each lookup so that, after a break out of missingId, it still names the view
        // that was not found.
        int id;
        missingId: {
            id = R.id.bCancel;
            RippleEffectButton bCancel = ViewBindings.findChildViewById(rootView, id);
            if (bCancel == null) {
                break missingId;
            }

            id = R.id.bRemove;
            RippleEffectButton bRemove = ViewBindings.findChildViewById(rootView, id);
            if (bRemove == null) {
                break missingId;
            }

            id = R.id.header;
            View header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }
            // NfcHeaderSmallBinding.bind may throw in turn if the header's own views are missing.
            NfcHeaderSmallBinding binding_header = NfcHeaderSmallBinding.bind(header);

            id = R.id.headerTitle;
            View headerTitle = ViewBindings.findChildViewById(rootView, id);
            if (headerTitle == null) {
                break missingId;
            }
            LHeaderTitleBinding binding_headerTitle = LHeaderTitleBinding.bind(headerTitle);

            return new ScreenRemoveTagBinding(rootView, bCancel, bRemove, binding_header,
                    binding_headerTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
