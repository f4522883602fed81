/*
 * Binds the cloud info layout, a RelativeLayout root with a board image and a message text.
 * inflate builds the root without attaching it, adds it to the parent only when asked, and hands
 * it to bind. bind looks up both views by ID in order and throws a NullPointerException naming the
 * first one that is absent.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartsignin.R;

public final class CloudInfoLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView cloudInfoBoardImage;

  @NonNull
  public final TextView infoCloudMessage;

  private CloudInfoLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView cloudInfoBoardImage, @NonNull TextView infoCloudMessage) {
    this.rootView = rootView;
    this.cloudInfoBoardImage = cloudInfoBoardImage;
    this.infoCloudMessage = infoCloudMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CloudInfoLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CloudInfoLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for LayoutParams; attaching happens below, so bind always receives
    // the inflated root and not the parent.
    View root = inflater.inflate(R.layout.cloud_info_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CloudInfoLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id tracks the view being searched, so after a break it names the missing one.
      id = R.id.cloud_info_board_image;
      ImageView cloudInfoBoardImage = ViewBindings.findChildViewById(rootView, id);
      if (cloudInfoBoardImage == null) {
        break missingId;
      }

      id = R.id.info_cloud_message;
      TextView infoCloudMessage = ViewBindings.findChildViewById(rootView, id);
      if (infoCloudMessage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout.
      return new CloudInfoLayoutBinding((RelativeLayout) rootView, cloudInfoBoardImage,
          infoCloudMessage);
    }
    // A missing message view, for example, gives a name ending in id/info_cloud_message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
