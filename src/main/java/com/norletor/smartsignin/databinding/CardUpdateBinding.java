/*
 * Binds the card update layout: a ConstraintLayout with cancel and ok buttons, a message text,
 * sidebar and footer views, and two included sections that are exposed as their own nested
 * bindings. inflate makes the root unattached, adds it to the parent only when asked, and passes
 * it to bind. bind finds each view by ID in order, wraps the header and header title in
 * NfcHeaderSmallBinding and LHeaderTitleBinding, and throws on the first ID it cannot find.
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

import com.google.android.material.button.MaterialButton;
import com.norletor.smartsignin.R;

public final class CardUpdateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton cancel;

  @NonNull
  public final NfcHeaderSmallBinding header;

  @NonNull
  public final LHeaderTitleBinding headerTitle;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final MaterialButton ok;

  @NonNull
  public final View sidebar;

  @NonNull
  public final View vFooter;

  private CardUpdateBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton cancel,
      @NonNull NfcHeaderSmallBinding header, @NonNull LHeaderTitleBinding headerTitle,
      @NonNull TextView messageText, @NonNull MaterialButton ok, @NonNull View sidebar,
      @NonNull View vFooter) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.header = header;
    this.headerTitle = headerTitle;
    this.messageText = messageText;
    this.ok = ok;
    this.sidebar = sidebar;
    this.vFooter = vFooter;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent; with false the caller gets a root it must add
    // itself.
    View root = inflater.inflate(R.layout.card_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardUpdateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is updated before each lookup, so a break leaves it naming the first missing view.
      id = R.id.cancel;
      MaterialButton cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The included header view becomes the root of its own binding, so its inner views are
      // reached through header rather than through this class.
      NfcHeaderSmallBinding binding_header = NfcHeaderSmallBinding.bind(header);

      id = R.id.headerTitle;
      View headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }
      // The header title is handled the same way: the found view is wrapped, and the field holds
      // the wrapper rather than the View.
      LHeaderTitleBinding binding_headerTitle = LHeaderTitleBinding.bind(headerTitle);

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.ok;
      MaterialButton ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      id = R.id.sidebar;
      View sidebar = ViewBindings.findChildViewById(rootView, id);
      if (sidebar == null) {
        break missingId;
      }

      id = R.id.vFooter;
      View vFooter = ViewBindings.findChildViewById(rootView, id);
      if (vFooter == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so a root of another type throws ClassCastException
      // after all lookups succeed.
      return new CardUpdateBinding((ConstraintLayout) rootView, cancel, binding_header,
          binding_headerTitle, messageText, ok, sidebar, vFooter);
    }
    // Turns the ID into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
