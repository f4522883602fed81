/*
 * Binds the l_header_title layout, whose root must be a ConstraintLayout, to its description and
 * title text views. The inflate overloads create the layout and optionally attach it. bind finds
 * both ids and builds the binding, throwing a NullPointerException named after the first missing
 * id.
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

import com.norletor.smartsignin.R;

public final class LHeaderTitleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvHeaderDesc;

  @NonNull
  public final TextView tvHeaderTitle;

  /**
   * The argument order, description before title, must match the order used in bind.
   */
  private LHeaderTitleBinding(@NonNull ConstraintLayout rootView, @NonNull TextView tvHeaderDesc,
      @NonNull TextView tvHeaderTitle) {
    this.rootView = rootView;
    this.tvHeaderDesc = tvHeaderDesc;
    this.tvHeaderTitle = tvHeaderTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LHeaderTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LHeaderTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflated root, not parent, is bound. A null parent with
    // attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.l_header_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LHeaderTitleBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block so its id can be reported.
    int id;
    // tvHeaderDesc is looked up first, so when both views are missing the error names
    // tvHeaderDesc.
    missingId: {
      id = R.id.tvHeaderDesc;
      TextView tvHeaderDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderDesc == null) {
        break missingId;
      }

      id = R.id.tvHeaderTitle;
      TextView tvHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderTitle == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a ConstraintLayout.
      return new LHeaderTitleBinding((ConstraintLayout) rootView, tvHeaderDesc, tvHeaderTitle);
    }
    // id still holds the failing view's id, because each lookup assigns it beforehand.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
