/*
 * Binds the switch_item layout, a ConstraintLayout root with a check box, two images, a switch and
 * a text view. inflate creates the tree, attaches it only on request, and hands it to bind. bind
 * looks up the five children in a fixed order and throws on the first one missing. A constructed
 * binding therefore has every field set.
 */
package app.ui.binding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeCheckBox;
import io.legado.app.lib.theme.view.ThemeSwitch;

/**
 * Binds to the Switch item layout.
 */
public final class SwitchItemBinding implements ViewBinding {

  /**
   * Returned by getRoot; the children are public final fields.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ThemeCheckBox checkBox;

  @NonNull
  public final AppCompatImageView imageOne;

  @NonNull
  public final AppCompatImageView imageTwo;

  @NonNull
  public final ThemeSwitch switchView;

  @NonNull
  public final TextView textView;

  /**
   * Private; bind passes it views it has already checked.
   */
  private SwitchItemBinding(@NonNull ConstraintLayout rootView, @NonNull ThemeCheckBox checkBox,
      @NonNull AppCompatImageView imageOne, @NonNull AppCompatImageView imageTwo,
      @NonNull ThemeSwitch switchView, @NonNull TextView textView) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.imageOne = imageOne;
    this.imageTwo = imageTwo;
    this.switchView = switchView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static SwitchItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToRoot) {
    // The inflater itself never attaches. If attachToRoot is true, parent must be non-null for the
    // addView call below.
    View root = inflater.inflate(R.layout.switch_item,
            parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static SwitchItemBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup exits here with id holding the id just tried, which the exception then
    // reports.
    missingId : {
      // The check box is read from item_check_box, not check_box.
      id = R.id.item_check_box;
      ThemeCheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.image_one;
      AppCompatImageView imageOne = ViewBindings.findChildViewById(rootView, id);
      if (imageOne == null) {
        break missingId;
      }

      // imageTwo is read from image_end, so the layout must declare that id rather than image_two.
      id = R.id.image_end;
      AppCompatImageView imageTwo = ViewBindings.findChildViewById(rootView, id);
      if (imageTwo == null) {
        break missingId;
      }

      id = R.id.switch_view;
      ThemeSwitch switchView = ViewBindings.findChildViewById(rootView, id);
      if (switchView == null) {
        break missingId;
      }

      id = R.id.text_view;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // Runs only when all five children were found. The root must be a ConstraintLayout.
      return new SwitchItemBinding((ConstraintLayout) rootView, checkBox, imageOne, imageTwo,
          switchView, textView);
    }
    // For example, a layout that has image_two but no image_end fails at this step, and the
    // message names image_end.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
