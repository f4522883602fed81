/*
 * Binds the fragment_timer_sign_out layout, whose root must be a RelativeLayout, to its two child
 * views. The inflate overloads create the layout and pass its root to bind, which finds both ids
 * and constructs the binding. It fails with a NullPointerException naming the first id that is
 * absent.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.board.commonui.TextViewProximaNova;
import com.norletor.smartsignin.R;

public final class FragmentTimerSignOutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout linearLayoutContainer;

  /**
   * Declared with the project's TextViewProximaNova type, so a view with this id that is of
   * another class fails with a ClassCastException at lookup.
   */
  @NonNull
  public final TextViewProximaNova timerText;

  private FragmentTimerSignOutBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout linearLayoutContainer, @NonNull TextViewProximaNova timerText) {
    this.rootView = rootView;
    this.linearLayoutContainer = linearLayoutContainer;
    this.timerText = timerText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTimerSignOutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTimerSignOutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflated root is returned. If attachToParent is true,
    // parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_timer_sign_out, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTimerSignOutBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block so its id can be reported.
    int id;
    // The container is checked first, so when both views are absent only linear_layout_container
    // is reported.
    missingId: {
      id = R.id.linear_layout_container;
      LinearLayout linearLayoutContainer = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutContainer == null) {
        break missingId;
      }

      id = R.id.timer_text;
      TextViewProximaNova timerText = ViewBindings.findChildViewById(rootView, id);
      if (timerText == null) {
        break missingId;
      }

      // The cast to RelativeLayout throws ClassCastException if the root is of any other type.
      return new FragmentTimerSignOutBinding((RelativeLayout) rootView, linearLayoutContainer,
          timerText);
    }
    // Only a break reaches this line, with id holding the view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
