/*
 * Binds screen_add_tag, a setup screen with two buttons, a header and title, a board image, and
 * three numbered step icons and labels joined by two line views. Unlike the other bindings,
 * inflate requires a parent and inflates the layout straight into it. It then runs bind on the
 * parent itself, so the parent becomes this binding's root and its children are found under it.
 * bind searches that root in a fixed order, wraps header and headerTitle in their own bindings,
 * and throws on the first missing id.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.homescreen.ui.RippleEffectButton;
import com.norletor.smartsignin.R;

public final class ScreenAddTagBinding implements ViewBinding {
  /**
   * Kept as a plain View rather than a ConstraintLayout because it is whatever parent the layout
   * was inflated into; bind makes no cast.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final RippleEffectButton bAddNewTag;

  @NonNull
  public final RippleEffectButton bSignIn;

  @NonNull
  public final NfcHeaderSmallBinding header;

  @NonNull
  public final LHeaderTitleBinding headerTitle;

  @NonNull
  public final AppCompatImageView ivBoard;

  @NonNull
  public final AppCompatImageView ivStepOne;

  @NonNull
  public final AppCompatImageView ivStepThree;

  @NonNull
  public final AppCompatImageView ivStepTwo;

  @NonNull
  public final TextView tvSetupNew;

  @NonNull
  public final TextView tvStepOne;

  @NonNull
  public final TextView tvStepThree;

  @NonNull
  public final TextView tvStepTwo;

  @NonNull
  public final View v12Line;

  @NonNull
  public final View v23Line;

  private ScreenAddTagBinding(@NonNull View rootView, @NonNull RippleEffectButton bAddNewTag,
      @NonNull RippleEffectButton bSignIn, @NonNull NfcHeaderSmallBinding header,
      @NonNull LHeaderTitleBinding headerTitle, @NonNull AppCompatImageView ivBoard,
      @NonNull AppCompatImageView ivStepOne, @NonNull AppCompatImageView ivStepThree,
      @NonNull AppCompatImageView ivStepTwo, @NonNull TextView tvSetupNew,
      @NonNull TextView tvStepOne, @NonNull TextView tvStepThree, @NonNull TextView tvStepTwo,
      @NonNull View v12Line, @NonNull View v23Line) {
    this.rootView = rootView;
    this.bAddNewTag = bAddNewTag;
    this.bSignIn = bSignIn;
    this.header = header;
    this.headerTitle = headerTitle;
    this.ivBoard = ivBoard;
    this.ivStepOne = ivStepOne;
    this.ivStepThree = ivStepThree;
    this.ivStepTwo = ivStepTwo;
    this.tvSetupNew = tvSetupNew;
    this.tvStepOne = tvStepOne;
    this.tvStepThree = tvStepThree;
    this.tvStepTwo = tvStepTwo;
    this.v12Line = v12Line;
    this.v23Line = v23Line;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * No parentless overload exists; the layout's views are always added under the given parent and
   * the binding is rooted there.
   */
  @NonNull
  public static ScreenAddTagBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // An explicit check despite @NonNull, since the annotation is not enforced at run time; a null
    // parent fails here, before any inflation.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so the children end up
    // directly under it.
    inflater.inflate(R.layout.screen_add_tag, parent);
    // bind gets the parent, not the inflated result, so the lookups search the parent's whole
    // subtree, including any views it held before.
    return bind(parent);
  }

  @NonNull
  public static ScreenAddTagBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    // The lookup order sets which id is reported: with ivStepTwo missing, ivBoard, ivStepOne and
    // ivStepThree are found first, then the break reports ivStepTwo.
    missingId: {
      id = R.id.bAddNewTag;
      RippleEffectButton bAddNewTag = ViewBindings.findChildViewById(rootView, id);
      if (bAddNewTag == null) {
        break missingId;
      }

      id = R.id.bSignIn;
      RippleEffectButton bSignIn = ViewBindings.findChildViewById(rootView, id);
      if (bSignIn == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The header view is wrapped in its own binding so callers reach its children through the
      // header field.
      NfcHeaderSmallBinding binding_header = NfcHeaderSmallBinding.bind(header);

      id = R.id.headerTitle;
      View headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }
      LHeaderTitleBinding binding_headerTitle = LHeaderTitleBinding.bind(headerTitle);

      id = R.id.ivBoard;
      AppCompatImageView ivBoard = ViewBindings.findChildViewById(rootView, id);
      if (ivBoard == null) {
        break missingId;
      }

      id = R.id.ivStepOne;
      AppCompatImageView ivStepOne = ViewBindings.findChildViewById(rootView, id);
      if (ivStepOne == null) {
        break missingId;
      }

      id = R.id.ivStepThree;
      AppCompatImageView ivStepThree = ViewBindings.findChildViewById(rootView, id);
      if (ivStepThree == null) {
        break missingId;
      }

      id = R.id.ivStepTwo;
      AppCompatImageView ivStepTwo = ViewBindings.findChildViewById(rootView, id);
      if (ivStepTwo == null) {
        break missingId;
      }

      id = R.id.tvSetupNew;
      TextView tvSetupNew = ViewBindings.findChildViewById(rootView, id);
      if (tvSetupNew == null) {
        break missingId;
      }

      id = R.id.tvStepOne;
      TextView tvStepOne = ViewBindings.findChildViewById(rootView, id);
      if (tvStepOne == null) {
        break missingId;
      }

      id = R.id.tvStepThree;
      TextView tvStepThree = ViewBindings.findChildViewById(rootView, id);
      if (tvStepThree == null) {
        break missingId;
      }

      id = R.id.tvStepTwo;
      TextView tvStepTwo = ViewBindings.findChildViewById(rootView, id);
      if (tvStepTwo == null) {
        break missingId;
      }

      id = R.id.v12Line;
      View v12Line = ViewBindings.findChildViewById(rootView, id);
      if (v12Line == null) {
        break missingId;
      }

      id = R.id.v23Line;
      View v23Line = ViewBindings.findChildViewById(rootView, id);
      if (v23Line == null) {
        break missingId;
      }

      // No cast is made, so a root of any View type is accepted as long as every child id is found
      // under it.
      return new ScreenAddTagBinding(rootView, bAddNewTag, bSignIn, binding_header,
          binding_headerTitle, ivBoard, ivStepOne, ivStepThree, ivStepTwo, tvSetupNew, tvStepOne,
          tvStepThree, tvStepTwo, v12Line, v23Line);
    }
    // Only reached by a break, so id names the single lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
