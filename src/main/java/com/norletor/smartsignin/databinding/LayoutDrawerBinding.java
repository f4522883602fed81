/*
 * Wraps the drawer layout, whose root is a RelativeLayout, exposing a background image, a shade
 * view over it and a container frame. The inflate overloads build a new root from the layout and
 * can add it to a parent. bind checks the three child ids in order and casts the root. Any missing
 * child ends in a NullPointerException naming it.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartsignin.R;

public final class LayoutDrawerBinding implements ViewBinding {
  /**
   * Typed as RelativeLayout because bind casts the root to that class, so getRoot needs no cast at
   * the call site.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView background;

  @NonNull
  public final View backgroundShade;

  @NonNull
  public final FrameLayout container;

  private LayoutDrawerBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageView background, @NonNull View backgroundShade,
      @NonNull FrameLayout container) {
    this.rootView = rootView;
    this.background = background;
    this.backgroundShade = backgroundShade;
    this.container = container;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the new root gets no layout params from a container and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here lets the inflater use parent only to build layout params, and the
    // optional attach is done separately below.
    View root = inflater.inflate(R.layout.layout_drawer, parent, false);
    if (attachToParent) {
      // attachToParent set to true needs a non-null parent, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDrawerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.background;
      AppCompatImageView background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.backgroundShade;
      View backgroundShade = ViewBindings.findChildViewById(rootView, id);
      if (backgroundShade == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // The cast runs only after all three children are found, so a root that is not a
      // RelativeLayout fails with ClassCastException, not with the missing-id message.
      return new LayoutDrawerBinding((RelativeLayout) rootView, background, backgroundShade,
          container);
    }
    // With the order background, backgroundShade, container, a layout lacking both of the last two
    // reports backgroundShade.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
