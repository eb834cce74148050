/*
 * Binds the check_item layout under a LinearLayout root: a themed check box, two stroke-style
 * accent text views and an arrow icon. inflate builds the tree and hands the root to bind. bind
 * resolves the four ids in order and fails on the first one missing, so only a complete set
 * reaches the private constructor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeCheckBox;
import io.legado.app.ui.widget.text.AccentStrokeTextView;

public final class CheckItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ThemeCheckBox checkBox;

  /**
   * Filled from the strokeTitleText id; subtitleText likewise comes from strokeSubtitleText, so
   * layout ids and field names differ.
   */
  @NonNull
  public final AccentStrokeTextView titleText;

  @NonNull
  public final AccentStrokeTextView subtitleText;

  @NonNull
  public final AppCompatImageView arrowIcon;

  /**
   * Parameters run title, subtitle, check box, arrow, which is bind's lookup order, while the
   * fields are declared with the check box first.
   */
  private CheckItemBinding(@NonNull LinearLayout rootView, @NonNull AccentStrokeTextView titleText,
      @NonNull AccentStrokeTextView subtitleText, @NonNull ThemeCheckBox checkBox,
      @NonNull AppCompatImageView arrowIcon) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.arrowIcon = arrowIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the item's own root for bind. A true attachToParent
    // requires a non-null parent because addView is called on it.
    View root = inflater.inflate(R.layout.check_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckItemBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first one missing is reported.
    int id;
    // If checkBox and arrowIcon are both absent, the break comes at checkBox, and that name alone
    // is reported.
    missingId: {
      id = R.id.strokeTitleText;
      AccentStrokeTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.strokeSubtitleText;
      AccentStrokeTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.checkBox;
      ThemeCheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.arrowIcon;
      AppCompatImageView arrowIcon = ViewBindings.findChildViewById(rootView, id);
      if (arrowIcon == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException after all four
      // lookups have succeeded.
      return new CheckItemBinding((LinearLayout) rootView, titleText, subtitleText, checkBox,
          arrowIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
