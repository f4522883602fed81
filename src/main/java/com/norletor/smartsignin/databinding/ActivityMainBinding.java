/*
 * Wraps the main activity layout, whose ConstraintLayout root holds a background image and shade,
 * an error grid view, a fragment container and a network error view. inflate inflates the root
 * without attaching it, adds it to the parent only when asked, and hands it to bind. bind looks up
 * each child by ID and throws on the first one that is absent. The root is exposed twice, through
 * getRoot and as rootLayout.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.homescreen.ui.commonviews.GridErrorView;
import com.norletor.homescreen.ui.commonviews.NetworkErrorView;
import com.norletor.smartsignin.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backgroundImage;

  @NonNull
  public final View backgroundShade;

  @NonNull
  public final GridErrorView errorMessage;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final NetworkErrorView networkErrorView;

  @NonNull
  public final ConstraintLayout rootLayout;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView backgroundImage, @NonNull View backgroundShade,
      @NonNull GridErrorView errorMessage, @NonNull FrameLayout fragmentContainer,
      @NonNull NetworkErrorView networkErrorView, @NonNull ConstraintLayout rootLayout) {
    this.rootView = rootView;
    this.backgroundImage = backgroundImage;
    this.backgroundShade = backgroundShade;
    this.errorMessage = errorMessage;
    this.fragmentContainer = fragmentContainer;
    this.networkErrorView = networkErrorView;
    this.rootLayout = rootLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes have no container to produce LayoutParams from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the root take LayoutParams from parent without
    // being added to it; attachToParent true then adds it and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is set before each lookup, so a break leaves it on the missing view for the message
      // below.
      id = R.id.background_image;
      ImageView backgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (backgroundImage == null) {
        break missingId;
      }

      id = R.id.backgroundShade;
      View backgroundShade = ViewBindings.findChildViewById(rootView, id);
      if (backgroundShade == null) {
        break missingId;
      }

      id = R.id.errorMessage;
      GridErrorView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.networkErrorView;
      NetworkErrorView networkErrorView = ViewBindings.findChildViewById(rootView, id);
      if (networkErrorView == null) {
        break missingId;
      }

      // The root itself is the rootLayout view, so no lookup is needed; the cast throws
      // ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      return new ActivityMainBinding((ConstraintLayout) rootView, backgroundImage, backgroundShade,
          errorMessage, fragmentContainer, networkErrorView, rootLayout);
    }
    // Resolves the numeric ID to its package:id/name form so the exception names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
