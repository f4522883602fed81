/*
 * Wraps the lockscreen PIN screen, whose root is a ConstraintLayout, holding an avatar, cancel and
 * next buttons, a PIN input field, a PIN keyboard, a text view and two included sub-layouts. bind
 * looks up each child in order. It turns the two included views into their own bindings as soon as
 * each is found, so their required ids are checked at that point. A missing id here or in an
 * included binding ends in a NullPointerException.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.homescreen.ui.RippleEffectButton;
import com.norletor.smartsignin.R;
import com.norletor.smartsignin.nfc.windows.pin.view.PinInputField;
import com.norletor.smartsignin.nfc.windows.pin.view.PinKeyboard;

public final class LockscreenPinBinding implements ViewBinding {
  /**
   * Cast from the view given to bind, so that view must be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView avatar;

  @NonNull
  public final RippleEffectButton bCancel;

  @NonNull
  public final RippleEffectButton bNext;

  /**
   * Nested binding for the included small header, built with NfcHeaderSmallBinding.bind, which
   * requires a bCloseWindow child and a ConstraintLayout root.
   */
  @NonNull
  public final NfcHeaderSmallBinding header;

  /**
   * Nested binding for the included header title, built by LHeaderTitleBinding.bind from the view
   * found under the headerTitle id.
   */
  @NonNull
  public final LHeaderTitleBinding headerTitle;

  @NonNull
  public final PinInputField pinInputField;

  @NonNull
  public final PinKeyboard pinKeyboard;

  @NonNull
  public final TextView textView3;

  private LockscreenPinBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView avatar,
      @NonNull RippleEffectButton bCancel, @NonNull RippleEffectButton bNext,
      @NonNull NfcHeaderSmallBinding header, @NonNull LHeaderTitleBinding headerTitle,
      @NonNull PinInputField pinInputField, @NonNull PinKeyboard pinKeyboard,
      @NonNull TextView textView3) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.bCancel = bCancel;
    this.bNext = bNext;
    this.header = header;
    this.headerTitle = headerTitle;
    this.pinInputField = pinInputField;
    this.pinKeyboard = pinKeyboard;
    this.textView3 = textView3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LockscreenPinBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the result is a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LockscreenPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, while a non-null parent still supplies layout
    // params for the new root.
    View root = inflater.inflate(R.layout.lockscreen_pin, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LockscreenPinBinding bind(@NonNull View rootView) {
    // id is updated before every lookup so the error path can name whichever one broke out of the
    // block.
    int id;
    missingId: {
      id = R.id.avatar;
      ImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.bCancel;
      RippleEffectButton bCancel = ViewBindings.findChildViewById(rootView, id);
      if (bCancel == null) {
        break missingId;
      }

      id = R.id.bNext;
      RippleEffectButton bNext = ViewBindings.findChildViewById(rootView, id);
      if (bNext == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The header is bound as soon as it is found, so a header without bCloseWindow throws from
      // NfcHeaderSmallBinding.bind before headerTitle or later ids are checked.
      NfcHeaderSmallBinding binding_header = NfcHeaderSmallBinding.bind(header);

      id = R.id.headerTitle;
      View headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }
      // As with the header, any error from this nested bind comes before pinInputField,
      // pinKeyboard and textView3 are checked.
      LHeaderTitleBinding binding_headerTitle = LHeaderTitleBinding.bind(headerTitle);

      id = R.id.pinInputField;
      PinInputField pinInputField = ViewBindings.findChildViewById(rootView, id);
      if (pinInputField == null) {
        break missingId;
      }

      id = R.id.pinKeyboard;
      PinKeyboard pinKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (pinKeyboard == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      // The root is cast only after every lookup and both nested binds succeed.
      return new LockscreenPinBinding((ConstraintLayout) rootView, avatar, bCancel, bNext,
          binding_header, binding_headerTitle, pinInputField, pinKeyboard, textView3);
    }
    // Only the first missing id is named; for example, with bNext absent, the message names bNext
    // even if header is also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
