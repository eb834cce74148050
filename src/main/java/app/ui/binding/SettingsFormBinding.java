/*
 * Binds a form layout under a LinearLayout root: five themed check boxes, a themed edit text, a
 * toolbar and two accent text views. bind runs nine id lookups in a set order and returns a
 * binding only if all succeed. Otherwise it throws a NullPointerException naming the first id that
 * was not found. Callers must inflate the layout themselves, as no inflate method is provided.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeCheckBox;
import io.legado.app.lib.theme.view.ThemeEditText;
import io.legado.app.ui.widget.text.AccentTextView;

public final class SettingsFormBinding implements ViewBinding {
  @NonNull
  private final LinearLayout root;

  /**
   * The five check boxes come from first_check_box through fifth_check_box, and the field order
   * follows that id order.
   */
  @NonNull
  public final ThemeCheckBox firstCheckBox;

  @NonNull
  public final ThemeCheckBox secondCheckBox;

  @NonNull
  public final ThemeCheckBox thirdCheckBox;

  @NonNull
  public final ThemeCheckBox fourthCheckBox;

  @NonNull
  public final ThemeCheckBox fifthCheckBox;

  @NonNull
  public final ThemeEditText editText;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final AccentTextView primaryText;

  @NonNull
  public final AccentTextView secondaryText;

  /**
   * bind relies on this parameter order. All five check boxes are ThemeCheckBox, so a reordering
   * at the call site would compile and silently swap them.
   */
  private SettingsFormBinding(@NonNull LinearLayout root, @NonNull ThemeCheckBox firstCheckBox,
      @NonNull ThemeCheckBox secondCheckBox, @NonNull ThemeCheckBox thirdCheckBox,
      @NonNull ThemeCheckBox fourthCheckBox, @NonNull ThemeCheckBox fifthCheckBox,
      @NonNull ThemeEditText editText, @NonNull Toolbar toolbar,
      @NonNull AccentTextView primaryText, @NonNull AccentTextView secondaryText) {
    this.root = root;
    this.firstCheckBox = firstCheckBox;
    this.secondCheckBox = secondCheckBox;
    this.thirdCheckBox = thirdCheckBox;
    this.fourthCheckBox = fourthCheckBox;
    this.fifthCheckBox = fifthCheckBox;
    this.editText = editText;
    this.toolbar = toolbar;
    this.primaryText = primaryText;
    this.secondaryText = secondaryText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static SettingsFormBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    missingId: {
      // A lookup returning null breaks out of the block at once. For example, if third_check_box
      // is absent, fourth_check_box onward are never searched and id stays at third_check_box's
      // value.
      id = R.id.first_check_box;
      ThemeCheckBox firstCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (firstCheckBox == null) {
        break missingId;
      }

      id = R.id.second_check_box;
      ThemeCheckBox secondCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (secondCheckBox == null) {
        break missingId;
      }

      id = R.id.third_check_box;
      ThemeCheckBox thirdCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (thirdCheckBox == null) {
        break missingId;
      }

      id = R.id.fourth_check_box;
      ThemeCheckBox fourthCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (fourthCheckBox == null) {
        break missingId;
      }

      id = R.id.fifth_check_box;
      ThemeCheckBox fifthCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (fifthCheckBox == null) {
        break missingId;
      }

      id = R.id.edit_text;
      ThemeEditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      // toolbar, primary_text and secondary_text are id names also used by other bindings, but
      // each lookup searches only this rootView's descendants.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.primary_text;
      AccentTextView primaryText = ViewBindings.findChildViewById(rootView, id);
      if (primaryText == null) {
        break missingId;
      }

      id = R.id.secondary_text;
      AccentTextView secondaryText = ViewBindings.findChildViewById(rootView, id);
      if (secondaryText == null) {
        break missingId;
      }

      // The root cast is the last step, so every child lookup finishes before a wrong root type
      // can surface as a ClassCastException.
      return new SettingsFormBinding((LinearLayout) rootView, firstCheckBox, secondCheckBox,
          thirdCheckBox, fourthCheckBox, fifthCheckBox, editText, toolbar, primaryText,
          secondaryText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
