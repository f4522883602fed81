/*
 * Binds the network problem fragment layout, a FrameLayout root with an ethernet ConstraintLayout,
 * a label text, a panel container and an included no-connection section. inflate creates the root
 * unattached, adds it to the parent only when asked, and hands it to bind. bind finds each view by
 * ID in a fixed order, wraps the included section in ViewNoConnectionBinding, and throws a
 * NullPointerException with the resource name of the first missing view.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartsignin.R;

public final class FragmentNetworkProblemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ViewNoConnectionBinding configureNetwork;

  @NonNull
  public final ConstraintLayout ethernetView;

  @NonNull
  public final TextView labelTextView;

  @NonNull
  public final FrameLayout panelContainer;

  private FragmentNetworkProblemBinding(@NonNull FrameLayout rootView,
      @NonNull ViewNoConnectionBinding configureNetwork, @NonNull ConstraintLayout ethernetView,
      @NonNull TextView labelTextView, @NonNull FrameLayout panelContainer) {
    this.rootView = rootView;
    this.configureNetwork = configureNetwork;
    this.ethernetView = ethernetView;
    this.labelTextView = labelTextView;
    this.panelContainer = panelContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNetworkProblemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNetworkProblemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only; attachToParent true then adds the root and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_network_problem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNetworkProblemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is set before every lookup, so a break leaves it on the missing view.
      id = R.id.configureNetwork;
      View configureNetwork = ViewBindings.findChildViewById(rootView, id);
      if (configureNetwork == null) {
        break missingId;
      }
      // The configureNetwork field holds this nested binding, with the found view as its root, so
      // its inner views are reached through it.
      ViewNoConnectionBinding binding_configureNetwork = ViewNoConnectionBinding.bind(configureNetwork);

      id = R.id.ethernetView;
      ConstraintLayout ethernetView = ViewBindings.findChildViewById(rootView, id);
      if (ethernetView == null) {
        break missingId;
      }

      id = R.id.labelTextView;
      TextView labelTextView = ViewBindings.findChildViewById(rootView, id);
      if (labelTextView == null) {
        break missingId;
      }

      id = R.id.panelContainer;
      FrameLayout panelContainer = ViewBindings.findChildViewById(rootView, id);
      if (panelContainer == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here, after all lookups have
      // passed.
      return new FragmentNetworkProblemBinding((FrameLayout) rootView, binding_configureNetwork,
          ethernetView, labelTextView, panelContainer);
    }
    // Converts id to its package:id/name form for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
