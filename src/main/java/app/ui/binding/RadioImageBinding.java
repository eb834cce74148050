/*
 * Binds the radio_image layout, a ConstraintLayout root with a radio button, two images and a
 * label view. inflate creates the tree, adds it to the parent only when asked, and passes it to
 * bind. bind finds each child by id in field order and produces an instance only if all four are
 * present. Otherwise it throws with the name of the first missing id.
 */
package app.ui.binding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeRadioButton;
import io.legado.app.ui.widget.text.BevelLabelView;

/**
 * Binds to the image Radio layout
 */
public final class RadioImageBinding implements ViewBinding {

  /**
   * Returned by getRoot as the ConstraintLayout type rather than a plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ThemeRadioButton radioButton;

  @NonNull
  public final AppCompatImageView imageOne;

  @NonNull
  public final AppCompatImageView imageTwo;

  @NonNull
  public final BevelLabelView labelView;

  /**
   * Receives views that bind has already checked for null.
   */
  private RadioImageBinding(@NonNull ConstraintLayout rootView, @NonNull ThemeRadioButton radioButton,
      @NonNull AppCompatImageView imageOne, @NonNull AppCompatImageView imageTwo,
      @NonNull BevelLabelView labelView) {
    this.rootView = rootView;
    this.radioButton = radioButton;
    this.imageOne = imageOne;
    this.imageTwo = imageTwo;
    this.labelView = labelView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static RadioImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToRoot) {
    // The inflater only uses parent for layout params here; when attachToRoot is true, the view is
    // added by the next step, and parent must then be non-null.
    View root = inflater.inflate(R.layout.radio_image,
            parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static RadioImageBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block collects the four lookups, and any null result exits it early with id
    // left at the failing value.
    missingId : {
      id = R.id.radio_button;
      ThemeRadioButton radioButton = ViewBindings.findChildViewById(rootView, id);
      if (radioButton == null) {
        break missingId;
      }

      // imageOne and imageTwo come from image_one and image_two. Both are required even if one is
      // not shown at runtime.
      id = R.id.image_one;
      AppCompatImageView imageOne = ViewBindings.findChildViewById(rootView, id);
      if (imageOne == null) {
        break missingId;
      }

      id = R.id.image_two;
      AppCompatImageView imageTwo = ViewBindings.findChildViewById(rootView, id);
      if (imageTwo == null) {
        break missingId;
      }

      id = R.id.label_view;
      BevelLabelView labelView = ViewBindings.findChildViewById(rootView, id);
      if (labelView == null) {
        break missingId;
      }

      // Runs only when all four views were found. The cast fixes the root type to
      // ConstraintLayout.
      return new RadioImageBinding((ConstraintLayout) rootView, radioButton, imageOne, imageTwo,
          labelView);
    }
    // For example, a layout lacking label_view gets through the first three lookups, then id stays
    // at R.id.label_view and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
