/*
 * Holds typed references to the views of the profile_screen layout, so callers can reach each
 * child without repeated id lookups. Callers get an instance either from inflate, which inflates
 * R.layout.profile_screen and passes the root to bind, or by calling bind directly on a root they
 * already have. bind looks up each child by id in a fixed order and wraps the header and
 * headerTitle children in their own nested bindings. It throws on the first id it cannot find,
 * naming that id's resource. All fields are final and set once in the private constructor, so an
 * instance reflects the view tree as it was when bound.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.homescreen.ui.RippleEffectButton;
import com.norletor.smartsignin.R;
import com.norletor.smartsignin.nfc.windows.profile.ErrorView;

public final class ProfileScreenBinding implements ViewBinding {
  /**
   * Root of the inflated tree, cast to ConstraintLayout in bind; getRoot returns it with that type
   * so callers need no cast of their own.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RippleEffectButton bBack;

  @NonNull
  public final RippleEffectButton bEditProfile;

  @NonNull
  public final Button bRemoveNfcTag;

  @NonNull
  public final Button bSetupNfcOrResetNfcPin;

  @NonNull
  public final Button bSetupOrResetLockPin;

  @NonNull
  public final View divider;

  @NonNull
  public final ErrorView errorView;

  /**
   * A nested binding over the included header view rather than the view itself, so callers reach
   * the header's children through this field.
   */
  @NonNull
  public final NfcHeaderSmallBinding header;

  @NonNull
  public final LHeaderTitleBinding headerTitle;

  @NonNull
  public final ImageView ivUserAvatar;

  @NonNull
  public final TextView tvUserEmail;

  @NonNull
  public final TextView tvUserName;

  @NonNull
  public final View vFooter;

  /**
   * Private, so the only way to build an instance is bind, which has already checked every
   * argument for null before calling this.
   */
  private ProfileScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull RippleEffectButton bBack, @NonNull RippleEffectButton bEditProfile,
      @NonNull Button bRemoveNfcTag, @NonNull Button bSetupNfcOrResetNfcPin,
      @NonNull Button bSetupOrResetLockPin, @NonNull View divider, @NonNull ErrorView errorView,
      @NonNull NfcHeaderSmallBinding header, @NonNull LHeaderTitleBinding headerTitle,
      @NonNull ImageView ivUserAvatar, @NonNull TextView tvUserEmail, @NonNull TextView tvUserName,
      @NonNull View vFooter) {
    this.rootView = rootView;
    this.bBack = bBack;
    this.bEditProfile = bEditProfile;
    this.bRemoveNfcTag = bRemoveNfcTag;
    this.bSetupNfcOrResetNfcPin = bSetupNfcOrResetNfcPin;
    this.bSetupOrResetLockPin = bSetupOrResetLockPin;
    this.divider = divider;
    this.errorView = errorView;
    this.header = header;
    this.headerTitle = headerTitle;
    this.ivUserAvatar = ivUserAvatar;
    this.tvUserEmail = tvUserEmail;
    this.tvUserName = tvUserName;
    this.vFooter = vFooter;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout's root has no parent to build layout params from, so its layout_*
    // attributes are ignored until it is added to some group later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attach, so the inflater returns the layout's own root rather than
    // the parent; a given parent still supplies layout params, and attaching is done by hand with
    // addView when asked.
    View root = inflater.inflate(R.layout.profile_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileScreenBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    // Lookups run in a fixed order and stop at the first miss, so only one missing view is
    // reported: with both bBack and vFooter absent, id still holds R.id.bBack at the break and the
    // message names bBack.
    missingId: {
      id = R.id.bBack;
      RippleEffectButton bBack = ViewBindings.findChildViewById(rootView, id);
      if (bBack == null) {
        break missingId;
      }

      id = R.id.bEditProfile;
      RippleEffectButton bEditProfile = ViewBindings.findChildViewById(rootView, id);
      if (bEditProfile == null) {
        break missingId;
      }

      id = R.id.bRemoveNfcTag;
      Button bRemoveNfcTag = ViewBindings.findChildViewById(rootView, id);
      if (bRemoveNfcTag == null) {
        break missingId;
      }

      id = R.id.bSetupNfcOrResetNfcPin;
      Button bSetupNfcOrResetNfcPin = ViewBindings.findChildViewById(rootView, id);
      if (bSetupNfcOrResetNfcPin == null) {
        break missingId;
      }

      id = R.id.bSetupOrResetLockPin;
      Button bSetupOrResetLockPin = ViewBindings.findChildViewById(rootView, id);
      if (bSetupOrResetLockPin == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.error_view;
      ErrorView errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The header child is wrapped in its own binding before the remaining lookups, so the header
      // field exposes a binding object and not the raw view.
      NfcHeaderSmallBinding binding_header = NfcHeaderSmallBinding.bind(header);

      id = R.id.headerTitle;
      View headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }
      LHeaderTitleBinding binding_headerTitle = LHeaderTitleBinding.bind(headerTitle);

      id = R.id.ivUserAvatar;
      ImageView ivUserAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivUserAvatar == null) {
        break missingId;
      }

      id = R.id.tvUserEmail;
      TextView tvUserEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvUserEmail == null) {
        break missingId;
      }

      id = R.id.tvUserName;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      id = R.id.vFooter;
      View vFooter = ViewBindings.findChildViewById(rootView, id);
      if (vFooter == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a ConstraintLayout; a root of any other type fails
      // here with ClassCastException, after all children were found.
      return new ProfileScreenBinding((ConstraintLayout) rootView, bBack, bEditProfile,
          bRemoveNfcTag, bSetupNfcOrResetNfcPin, bSetupOrResetLockPin, divider, errorView,
          binding_header, binding_headerTitle, ivUserAvatar, tvUserEmail, tvUserName, vFooter);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message names
    // the view, for example ending in id/bBack.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
