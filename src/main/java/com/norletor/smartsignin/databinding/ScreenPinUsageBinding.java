/*
 * Binds screen_pin_usage, a PIN entry screen with cancel and next buttons, a header and title, a
 * PinInputField, a PinKeyboard and a text label on a ConstraintLayout root. inflate creates the
 * layout and passes its root to bind. bind finds each child by id and wraps header and headerTitle
 * in their nested bindings. It throws, naming the first id it cannot find. The input field and
 * keyboard are exposed as separate fields, and this class does not connect them.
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

import com.norletor.homescreen.ui.RippleEffectButton;
import com.norletor.smartsignin.R;
import com.norletor.smartsignin.nfc.windows.pin.view.PinInputField;
import com.norletor.smartsignin.nfc.windows.pin.view.PinKeyboard;

public final class ScreenPinUsageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RippleEffectButton bCancel;

  @NonNull
  public final RippleEffectButton bNext;

  @NonNull
  public final NfcHeaderSmallBinding header;

  @NonNull
  public final LHeaderTitleBinding headerTitle;

  /**
   * Found by id as the custom PinInputField type, so a view with this id but another class fails
   * in the lookup instead of here.
   */
  @NonNull
  public final PinInputField pinInputField;

  /**
   * Held separately from pinInputField; nothing in this binding routes key presses from the
   * keyboard to the field.
   */
  @NonNull
  public final PinKeyboard pinKeyboard;

  @NonNull
  public final TextView textView3;

  private ScreenPinUsageBinding(@NonNull ConstraintLayout rootView,
      @NonNull RippleEffectButton bCancel, @NonNull RippleEffectButton bNext,
      @NonNull NfcHeaderSmallBinding header, @NonNull LHeaderTitleBinding headerTitle,
      @NonNull PinInputField pinInputField, @NonNull PinKeyboard pinKeyboard,
      @NonNull TextView textView3) {
    this.rootView = rootView;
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
  public static ScreenPinUsageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenPinUsageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the layout root is returned even with a parent; the parent only supplies
    // layout params until addView attaches the root.
    View root = inflater.inflate(R.layout.screen_pin_usage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenPinUsageBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    // Lookups go bCancel, bNext, header, headerTitle, pinInputField, pinKeyboard, textView3 and
    // stop at the first null, so with pinKeyboard and textView3 both absent, only pinKeyboard is
    // reported.
    missingId: {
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
      // The header child is wrapped in its nested binding before the later lookups run.
      NfcHeaderSmallBinding binding_header = NfcHeaderSmallBinding.bind(header);

      id = R.id.headerTitle;
      View headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }
      // Same pattern for the title: the raw view is found first, then wrapped, so headerTitle
      // exposes a binding object rather than the view.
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

      // The cast requires the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ScreenPinUsageBinding((ConstraintLayout) rootView, bCancel, bNext, binding_header,
          binding_headerTitle, pinInputField, pinKeyboard, textView3);
    }
    // The id left from the failed lookup is turned into its resource name, such as one ending in
    // id/pinKeyboard, for the message below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
