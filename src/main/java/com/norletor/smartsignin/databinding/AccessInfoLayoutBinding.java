/*
 * Binds the access info layout's two images and its message text to typed fields. inflate attaches
 * the inflated layout to the given parent and then binds the parent itself, so getRoot returns
 * that parent and bind searches it for the three views. bind fails with a NullPointerException
 * that names the first view ID it cannot find.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartsignin.R;

public final class AccessInfoLayoutBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final ImageView accessInfoBoardImage;

    @NonNull
    public final ImageView accessInfoDevicesImage;

    @NonNull
    public final TextView accessInfoMessage;

    private AccessInfoLayoutBinding(@NonNull View rootView, @NonNull ImageView accessInfoBoardImage,
            @NonNull ImageView accessInfoDevicesImage, @NonNull TextView accessInfoMessage) {
        this.rootView = rootView;
        this.accessInfoBoardImage = accessInfoBoardImage;
        this.accessInfoDevicesImage = accessInfoDevicesImage;
        this.accessInfoMessage = accessInfoMessage;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static AccessInfoLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // The parent is required because the layout is attached to it and it becomes the binding's
        // root, not the inflated view.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        inflater.inflate(R.layout.access_info_layout, parent);
        return bind(parent);
    }

    @NonNull
    public static AccessInfoLayoutBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // id is set before each lookup, so a break leaves id on the first missing view for the
        // error message below.
        missingId: {
            id = R.id.access_info_board_image;
            ImageView accessInfoBoardImage = ViewBindings.findChildViewById(rootView, id);
            if (accessInfoBoardImage == null) {
                break missingId;
            }

            id = R.id.access_info_devices_image;
            ImageView accessInfoDevicesImage = ViewBindings.findChildViewById(rootView, id);
            if (accessInfoDevicesImage == null) {
                break missingId;
            }

            id = R.id.access_info_message;
            TextView accessInfoMessage = ViewBindings.findChildViewById(rootView, id);
            if (accessInfoMessage == null) {
                break missingId;
            }

            return new AccessInfoLayoutBinding(rootView, accessInfoBoardImage,
                    accessInfoDevicesImage, accessInfoMessage);
        }
        // Converts the numeric ID to its package:id/name form, such as one ending in
        // id/access_info_message, so the exception says which view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
