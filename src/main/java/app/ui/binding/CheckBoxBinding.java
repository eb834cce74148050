/*
 * Wraps the check_box layout so callers reach its check box and root without repeated lookups.
 * inflate builds the view tree from the layout resource and hands it to bind. bind finds the one
 * required child by id and stores it with the root in a new immutable instance. The layout field
 * and the root are the same LinearLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeCheckBox;

public final class CheckBoxBinding implements ViewBinding {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final ThemeCheckBox checkBox;

  @NonNull
  public final LinearLayout layout;

  private CheckBoxBinding(@NonNull LinearLayout root, @NonNull ThemeCheckBox checkBox,
      @NonNull LinearLayout layout) {
    this.root = root;
    this.checkBox = checkBox;
    this.layout = layout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static CheckBoxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false still lets it supply the root's layout parameters.
    // Attaching is done by hand below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.check_box, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckBoxBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    missingId: {
      id = R.id.check_box;
      ThemeCheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      // The root doubles as the layout field, so the inflated root must itself be a LinearLayout
      // or this cast throws.
      LinearLayout layout = (LinearLayout) rootView;

      return new CheckBoxBinding((LinearLayout) rootView, checkBox, layout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
