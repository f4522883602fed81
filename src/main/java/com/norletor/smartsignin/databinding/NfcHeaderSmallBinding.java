/*
 * Wraps the small header layout, a ConstraintLayout root with one close-window image view. inflate
 * creates the root and can attach it to a parent, and bind requires the bCloseWindow child before
 * casting the root.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartsignin.R;

public final class NfcHeaderSmallBinding implements ViewBinding {
  /**
   * This comes from casting the view given to bind, so bind accepts only a ConstraintLayout root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This close-window image is the only child that bind requires.
   */
  @NonNull
  public final AppCompatImageView bCloseWindow;

  private NfcHeaderSmallBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView bCloseWindow) {
    this.rootView = rootView;
    this.bCloseWindow = bCloseWindow;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NfcHeaderSmallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NfcHeaderSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false here the inflater does not attach, but a non-null parent still supplies layout
    // params.
    View root = inflater.inflate(R.layout.nfc_header_small, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NfcHeaderSmallBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bCloseWindow;
      AppCompatImageView bCloseWindow = ViewBindings.findChildViewById(rootView, id);
      if (bCloseWindow == null) {
        break missingId;
      }

      // The cast runs after the lookup, so a missing child is reported by name before a wrong root
      // type is noticed.
      return new NfcHeaderSmallBinding((ConstraintLayout) rootView, bCloseWindow);
    }
    // With a single lookup, this path always names bCloseWindow.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
