/*
 * Binds the sign-out activity layout, whose FrameLayout root is also its only named view, the
 * container. inflate creates the root unattached, adds it to the parent only when asked, and bind
 * wraps the root without any child lookups.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norletor.smartsignin.R;

public final class ActivitySignOutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout activitySignOutContainer;

  private ActivitySignOutBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout activitySignOutContainer) {
    this.rootView = rootView;
    this.activitySignOutContainer = activitySignOutContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignOutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignOutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_sign_out, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignOutBinding bind(@NonNull View rootView) {
    // A null root is rejected up front because there is no child lookup that would fail first.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The container is the root, so both fields refer to the same FrameLayout; a root of any other
    // type throws ClassCastException.
    FrameLayout activitySignOutContainer = (FrameLayout) rootView;

    return new ActivitySignOutBinding((FrameLayout) rootView, activitySignOutContainer);
  }
}
