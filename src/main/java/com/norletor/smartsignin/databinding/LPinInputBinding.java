/*
 * Binds the l_pin_input views added into a caller-supplied parent, so the binding's root is that
 * parent, typed only as View. Unlike the other bindings, inflate requires a parent, inflates into
 * it, and binds the parent itself. bind finds the divider, backspace image, label and PIN text in
 * order. It throws a NullPointerException with the resource name of the first one missing.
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

import com.norletor.smartsignin.R;

public final class LPinInputBinding implements ViewBinding {
  /**
   * Typed as plain View with no cast, so any container can serve as root. getRoot returns the
   * caller's parent, not a view created here.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final AppCompatImageView ivPinBackspace;

  @NonNull
  public final TextView tvLabel;

  @NonNull
  public final TextView tvPin;

  private LPinInputBinding(@NonNull View rootView, @NonNull View divider,
      @NonNull AppCompatImageView ivPinBackspace, @NonNull TextView tvLabel,
      @NonNull TextView tvPin) {
    this.rootView = rootView;
    this.divider = divider;
    this.ivPinBackspace = ivPinBackspace;
    this.tvLabel = tvLabel;
    this.tvPin = tvPin;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LPinInputBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects null with the message "parent" before inflating, since the views have nowhere to go
    // without a container.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so no separate addView step
    // exists here.
    inflater.inflate(R.layout.l_pin_input, parent);
    // Binding parent rather than the inflate result keeps lookups starting from the container that
    // now holds the views. Other children of parent with the same ids could be found instead.
    return bind(parent);
  }

  @NonNull
  public static LPinInputBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block so its id can be reported.
    int id;
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.ivPinBackspace;
      AppCompatImageView ivPinBackspace = ViewBindings.findChildViewById(rootView, id);
      if (ivPinBackspace == null) {
        break missingId;
      }

      id = R.id.tvLabel;
      TextView tvLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvLabel == null) {
        break missingId;
      }

      id = R.id.tvPin;
      TextView tvPin = ViewBindings.findChildViewById(rootView, id);
      if (tvPin == null) {
        break missingId;
      }

      // The root is passed uncast, so bind works for any container and cannot fail on the root's
      // type.
      return new LPinInputBinding(rootView, divider, ivPinBackspace, tvLabel, tvPin);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
