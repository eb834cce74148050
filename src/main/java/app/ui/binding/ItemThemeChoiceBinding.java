/*
 * Gives typed access to a theme choice row made of a radio button with an image view on each side.
 * inflate creates the row from item_theme_choice and passes it to bind. bind looks up iv_end,
 * iv_start and radio_theme in that order and builds the wrapper only if all three exist. Otherwise
 * it throws with the resource name of the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeRadioButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemThemeChoiceBinding implements ViewBinding {
  /**
   * The row's root, cast from the view given to bind; it is a LinearLayout, and a root of another
   * type throws ClassCastException.
   */
  private final LinearLayout rootView;

  public final AppCompatImageView ivEnd;

  public final AppCompatImageView ivStart;

  public final ThemeRadioButton radioTheme;

  private ItemThemeChoiceBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView ivEnd, @NonNull AppCompatImageView ivStart,
      @NonNull ThemeRadioButton radioTheme) {
    this.rootView = rootView;
    this.ivEnd = ivEnd;
    this.ivStart = ivStart;
    this.radioTheme = radioTheme;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemThemeChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but not attaching keeps parent-derived layout params on the row while still
    // returning the row itself, which bind must receive as its root.
    View root = inflater.inflate(R.layout.item_theme_choice, parent, false);
    // Only a true flag touches parent, so parent may be null when the flag is false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemThemeChoiceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.iv_end;
      AppCompatImageView ivEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivEnd == null) {
        break missingId;
      }

      id = R.id.iv_start;
      AppCompatImageView ivStart = ViewBindings.findChildViewById(rootView, id);
      if (ivStart == null) {
        break missingId;
      }

      id = R.id.radio_theme;
      ThemeRadioButton radioTheme = ViewBindings.findChildViewById(rootView, id);
      if (radioTheme == null) {
        break missingId;
      }

      return new ItemThemeChoiceBinding((LinearLayout) rootView, ivEnd, ivStart, radioTheme);
    }
    // Reached only through a break, with id left at the failed lookup; resolving the name uses the
    // root's Resources.
    String resourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }

}
