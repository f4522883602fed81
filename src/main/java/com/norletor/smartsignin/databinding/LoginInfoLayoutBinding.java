/*
 * Wraps the login info layout, a RelativeLayout root holding a message TextView and a board
 * ImageView. The inflate overloads create the root and optionally attach it, and bind checks both
 * ids in order, then casts the root.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartsignin.R;

public final class LoginInfoLayoutBinding implements ViewBinding {
  /**
   * bind casts the view it is given to RelativeLayout to fill this field.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView infoLoginMessage;

  @NonNull
  public final ImageView loginInfoBoardImage;

  private LoginInfoLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView infoLoginMessage, @NonNull ImageView loginInfoBoardImage) {
    this.rootView = rootView;
    this.infoLoginMessage = infoLoginMessage;
    this.loginInfoBoardImage = loginInfoBoardImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginInfoLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces an unattached root with no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginInfoLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params here, because attaching is left to the separate
    // addView step below.
    View root = inflater.inflate(R.layout.login_info_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginInfoLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.info_login_message;
      TextView infoLoginMessage = ViewBindings.findChildViewById(rootView, id);
      if (infoLoginMessage == null) {
        break missingId;
      }

      id = R.id.login_info_board_image;
      ImageView loginInfoBoardImage = ViewBindings.findChildViewById(rootView, id);
      if (loginInfoBoardImage == null) {
        break missingId;
      }

      // The cast comes after both lookups, so a root of the wrong class raises ClassCastException
      // only once both children are present.
      return new LoginInfoLayoutBinding((RelativeLayout) rootView, infoLoginMessage,
          loginInfoBoardImage);
    }
    // When both views are missing, the message names info_login_message, since it is looked up
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
