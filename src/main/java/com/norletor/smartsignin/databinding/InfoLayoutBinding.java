/*
 * Binds the info_layout layout, whose root must be a RelativeLayout, to its two FrameLayout
 * children. It can be used alone through inflate or applied to an existing view through bind, as
 * FragmentUserBinding does for its nested signout_infoView. bind checks both ids in order and
 * throws a NullPointerException naming the first one missing.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartsignin.R;

public final class InfoLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout infoDotsLayout;

  @NonNull
  public final FrameLayout infoPageContainer;

  /**
   * Private, so the only way to get an instance is through bind after both children have been
   * found.
   */
  private InfoLayoutBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout infoDotsLayout,
      @NonNull FrameLayout infoPageContainer) {
    this.rootView = rootView;
    this.infoDotsLayout = infoDotsLayout;
    this.infoPageContainer = infoPageContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned root is the inflated view. A true attachToParent with
    // a null parent fails at addView.
    View root = inflater.inflate(R.layout.info_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView may be any existing view, for example an included subtree. Searching starts beneath
   * it, and the root cast requires a RelativeLayout.
   */
  @NonNull
  public static InfoLayoutBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block so its id can be reported.
    int id;
    missingId: {
      id = R.id.info_dots_layout;
      FrameLayout infoDotsLayout = ViewBindings.findChildViewById(rootView, id);
      if (infoDotsLayout == null) {
        break missingId;
      }

      id = R.id.info_page_container;
      FrameLayout infoPageContainer = ViewBindings.findChildViewById(rootView, id);
      if (infoPageContainer == null) {
        break missingId;
      }

      // Reached only when both FrameLayouts were found. The cast is the remaining point of
      // failure.
      return new InfoLayoutBinding((RelativeLayout) rootView, infoDotsLayout, infoPageContainer);
    }
    // Only a break reaches here, and getResourceName converts id into a readable name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
