/*
 * Binds the error layout, a LinearLayout root with a title text, a description text and a got-it
 * button. inflate produces the root unattached, adds it to the parent only when asked, and passes
 * it to bind. bind looks up the three children by ID, stops at the first absent one to throw a
 * NullPointerException with its resource name, and exposes the root a second time as statusLayout.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartsignin.R;

public final class ErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView errorDescription;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final Button gotIt;

  @NonNull
  public final LinearLayout statusLayout;

  private ErrorBinding(@NonNull LinearLayout rootView, @NonNull TextView errorDescription,
      @NonNull TextView errorText, @NonNull Button gotIt, @NonNull LinearLayout statusLayout) {
    this.rootView = rootView;
    this.errorDescription = errorDescription;
    this.errorText = errorText;
    this.gotIt = gotIt;
    this.statusLayout = statusLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ErrorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // With attachToParent true a null parent fails at addView; with false the caller must add the
    // root itself.
    View root = inflater.inflate(R.layout.error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ErrorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Setting id ahead of each lookup lets a break report the exact view that is missing.
      id = R.id.errorDescription;
      TextView errorDescription = ViewBindings.findChildViewById(rootView, id);
      if (errorDescription == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.gotIt;
      Button gotIt = ViewBindings.findChildViewById(rootView, id);
      if (gotIt == null) {
        break missingId;
      }

      // statusLayout is the root itself, taken without a lookup; the cast throws
      // ClassCastException for any other root type.
      LinearLayout statusLayout = (LinearLayout) rootView;

      return new ErrorBinding((LinearLayout) rootView, errorDescription, errorText, gotIt,
          statusLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
