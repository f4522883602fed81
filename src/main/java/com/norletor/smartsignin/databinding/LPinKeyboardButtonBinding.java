/*
 * Wraps the layout for a single keypad key, exposing its digit text and letters text as typed
 * TextView fields. inflate adds the layout's views into the given parent and binds that parent,
 * and bind fails on the first of the two ids it cannot find.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartsignin.R;

public final class LPinKeyboardButtonBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView tvKeyboardDigit;

  @NonNull
  public final TextView tvKeyboardLetters;

  private LPinKeyboardButtonBinding(@NonNull View rootView, @NonNull TextView tvKeyboardDigit,
      @NonNull TextView tvKeyboardLetters) {
    this.rootView = rootView;
    this.tvKeyboardDigit = tvKeyboardDigit;
    this.tvKeyboardLetters = tvKeyboardLetters;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LPinKeyboardButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent must be non-null at run time because the layout is attached to it and it then
    // becomes the binding's root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.l_pin_keyboard_button, parent);
    // After this call the root is parent itself, so getRoot returns the same object the caller
    // passed in.
    return bind(parent);
  }

  @NonNull
  public static LPinKeyboardButtonBinding bind(@NonNull View rootView) {
    // Digit is checked before letters, so when both are missing the error names tvKeyboardDigit.
    int id;
    missingId: {
      id = R.id.tvKeyboardDigit;
      TextView tvKeyboardDigit = ViewBindings.findChildViewById(rootView, id);
      if (tvKeyboardDigit == null) {
        break missingId;
      }

      id = R.id.tvKeyboardLetters;
      TextView tvKeyboardLetters = ViewBindings.findChildViewById(rootView, id);
      if (tvKeyboardLetters == null) {
        break missingId;
      }

      return new LPinKeyboardButtonBinding(rootView, tvKeyboardDigit, tvKeyboardLetters);
    }
    // The resource name turns the numeric id into a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
