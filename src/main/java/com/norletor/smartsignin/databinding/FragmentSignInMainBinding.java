/*
 * Holds direct, typed references to every child view of the fragment_sign_in_main layout, so
 * callers avoid repeated id lookups. The inflate overloads build the layout from its resource,
 * optionally add it to a parent, and pass the new root to bind. bind looks up twenty-two child ids
 * beneath that root in a fixed order, then hands them with the root to the private constructor.
 * The root must be a ConstraintLayout because bind casts it. The first id not found ends the
 * lookups and is reported by its resource name in a NullPointerException.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartsignin.R;

public final class FragmentSignInMainBinding implements ViewBinding {
  /**
   * The layout's root is kept private and reached only through getRoot, which returns it already
   * typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below is final and is set once by the constructor from a non-null lookup in
   * bind. It therefore refers to the same view of one inflated tree for the binding's whole life.
   */
  @NonNull
  public final ImageView barcodeImage;

  @NonNull
  public final ImageButton buttonHelp;

  @NonNull
  public final Button googleSignin;

  @NonNull
  public final ImageView imageQrError;

  @NonNull
  public final LinearLayout loginContainer;

  @NonNull
  public final ConstraintLayout loginSection;

  @NonNull
  public final Button microsoftSignin;

  @NonNull
  public final ProgressBar progressBarQr;

  @NonNull
  public final ConstraintLayout qrErrorSection;

  @NonNull
  public final ConstraintLayout qrLoadingSection;

  @NonNull
  public final ConstraintLayout qrSection;

  @NonNull
  public final TextView textCode;

  @NonNull
  public final TextView textCodeDesc;

  @NonNull
  public final TextView textDescription;

  @NonNull
  public final TextView textPolicy;

  @NonNull
  public final TextView textQrDesc;

  @NonNull
  public final TextView textQrError;

  @NonNull
  public final TextView textQrErrorCode;

  @NonNull
  public final TextView textQrLoading;

  @NonNull
  public final TextView textUrl;

  @NonNull
  public final TextView textUrlDesc;

  @NonNull
  public final TextView textWelcome;

  /**
   * Private, so instances come only from bind, which has already checked that every view exists.
   * The parameters follow the field order, and bind must pass its arguments in that same order.
   */
  private FragmentSignInMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView barcodeImage, @NonNull ImageButton buttonHelp,
      @NonNull Button googleSignin, @NonNull ImageView imageQrError,
      @NonNull LinearLayout loginContainer, @NonNull ConstraintLayout loginSection,
      @NonNull Button microsoftSignin, @NonNull ProgressBar progressBarQr,
      @NonNull ConstraintLayout qrErrorSection, @NonNull ConstraintLayout qrLoadingSection,
      @NonNull ConstraintLayout qrSection, @NonNull TextView textCode,
      @NonNull TextView textCodeDesc, @NonNull TextView textDescription,
      @NonNull TextView textPolicy, @NonNull TextView textQrDesc, @NonNull TextView textQrError,
      @NonNull TextView textQrErrorCode, @NonNull TextView textQrLoading, @NonNull TextView textUrl,
      @NonNull TextView textUrlDesc, @NonNull TextView textWelcome) {
    this.rootView = rootView;
    this.barcodeImage = barcodeImage;
    this.buttonHelp = buttonHelp;
    this.googleSignin = googleSignin;
    this.imageQrError = imageQrError;
    this.loginContainer = loginContainer;
    this.loginSection = loginSection;
    this.microsoftSignin = microsoftSignin;
    this.progressBarQr = progressBarQr;
    this.qrErrorSection = qrErrorSection;
    this.qrLoadingSection = qrLoadingSection;
    this.qrSection = qrSection;
    this.textCode = textCode;
    this.textCodeDesc = textCodeDesc;
    this.textDescription = textDescription;
    this.textPolicy = textPolicy;
    this.textQrDesc = textQrDesc;
    this.textQrError = textQrError;
    this.textQrErrorCode = textQrErrorCode;
    this.textQrLoading = textQrLoading;
    this.textUrl = textUrl;
    this.textUrlDesc = textUrlDesc;
    this.textWelcome = textWelcome;
  }

  /**
   * Narrows ViewBinding's View return type to ConstraintLayout, so callers can use layout-specific
   * methods without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and attachToParent false. The returned root is detached and its
   * layout parameters are not resolved against any container.
   */
  @NonNull
  public static FragmentSignInMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, because parent.addView is called on it
   * directly.
   */
  @NonNull
  public static FragmentSignInMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false for attachToRoot lets parent supply layout parameters while still returning
    // the inflated root rather than the parent. With true, inflate would return parent, and bind
    // would search the wrong tree. Attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_sign_in_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any addView, so the returned object describes the view as the caller
    // will see it.
    return bind(root);
  }

  /**
   * Lookups stop at the first missing view, so at most one id is reported even when several are
   * absent. A root that is not a ConstraintLayout makes the cast at the end throw
   * ClassCastException.
   */
  @NonNull
  public static FragmentSignInMainBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block so its id can be reported.
    int id;
    missingId: {
      // id is assigned before each lookup, so after a break it still holds the id that failed. The
      // error message below depends on this order of assignment.
      id = R.id.barcode_image;
      ImageView barcodeImage = ViewBindings.findChildViewById(rootView, id);
      if (barcodeImage == null) {
        break missingId;
      }

      id = R.id.button_help;
      ImageButton buttonHelp = ViewBindings.findChildViewById(rootView, id);
      if (buttonHelp == null) {
        break missingId;
      }

      id = R.id.google_signin;
      Button googleSignin = ViewBindings.findChildViewById(rootView, id);
      if (googleSignin == null) {
        break missingId;
      }

      id = R.id.image_qr_error;
      ImageView imageQrError = ViewBindings.findChildViewById(rootView, id);
      if (imageQrError == null) {
        break missingId;
      }

      id = R.id.login_container;
      LinearLayout loginContainer = ViewBindings.findChildViewById(rootView, id);
      if (loginContainer == null) {
        break missingId;
      }

      id = R.id.login_section;
      ConstraintLayout loginSection = ViewBindings.findChildViewById(rootView, id);
      if (loginSection == null) {
        break missingId;
      }

      id = R.id.microsoft_signin;
      Button microsoftSignin = ViewBindings.findChildViewById(rootView, id);
      if (microsoftSignin == null) {
        break missingId;
      }

      id = R.id.progressBar_qr;
      ProgressBar progressBarQr = ViewBindings.findChildViewById(rootView, id);
      if (progressBarQr == null) {
        break missingId;
      }

      id = R.id.qr_error_section;
      ConstraintLayout qrErrorSection = ViewBindings.findChildViewById(rootView, id);
      if (qrErrorSection == null) {
        break missingId;
      }

      id = R.id.qr_loading_section;
      ConstraintLayout qrLoadingSection = ViewBindings.findChildViewById(rootView, id);
      if (qrLoadingSection == null) {
        break missingId;
      }

      id = R.id.qr_section;
      ConstraintLayout qrSection = ViewBindings.findChildViewById(rootView, id);
      if (qrSection == null) {
        break missingId;
      }

      id = R.id.text_code;
      TextView textCode = ViewBindings.findChildViewById(rootView, id);
      if (textCode == null) {
        break missingId;
      }

      id = R.id.text_code_desc;
      TextView textCodeDesc = ViewBindings.findChildViewById(rootView, id);
      if (textCodeDesc == null) {
        break missingId;
      }

      id = R.id.text_description;
      TextView textDescription = ViewBindings.findChildViewById(rootView, id);
      if (textDescription == null) {
        break missingId;
      }

      id = R.id.text_policy;
      TextView textPolicy = ViewBindings.findChildViewById(rootView, id);
      if (textPolicy == null) {
        break missingId;
      }

      id = R.id.text_qr_desc;
      TextView textQrDesc = ViewBindings.findChildViewById(rootView, id);
      if (textQrDesc == null) {
        break missingId;
      }

      id = R.id.text_qr_error;
      TextView textQrError = ViewBindings.findChildViewById(rootView, id);
      if (textQrError == null) {
        break missingId;
      }

      id = R.id.text_qr_error_code;
      TextView textQrErrorCode = ViewBindings.findChildViewById(rootView, id);
      if (textQrErrorCode == null) {
        break missingId;
      }

      id = R.id.text_qr_loading;
      TextView textQrLoading = ViewBindings.findChildViewById(rootView, id);
      if (textQrLoading == null) {
        break missingId;
      }

      id = R.id.text_url;
      TextView textUrl = ViewBindings.findChildViewById(rootView, id);
      if (textUrl == null) {
        break missingId;
      }

      id = R.id.text_url_desc;
      TextView textUrlDesc = ViewBindings.findChildViewById(rootView, id);
      if (textUrlDesc == null) {
        break missingId;
      }

      id = R.id.text_welcome;
      TextView textWelcome = ViewBindings.findChildViewById(rootView, id);
      if (textWelcome == null) {
        break missingId;
      }

      // Reached only when all twenty-two lookups returned a view. The root cast is the last step
      // that can fail.
      return new FragmentSignInMainBinding((ConstraintLayout) rootView, barcodeImage, buttonHelp,
          googleSignin, imageQrError, loginContainer, loginSection, microsoftSignin, progressBarQr,
          qrErrorSection, qrLoadingSection, qrSection, textCode, textCodeDesc, textDescription,
          textPolicy, textQrDesc, textQrError, textQrErrorCode, textQrLoading, textUrl, textUrlDesc,
          textWelcome);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry form, so the message names the failing view readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
