/*
 * Wraps an already inflated view tree holding a toolbar, a themed edit text and a clear icon under
 * a LinearLayout root. No inflate method is offered, so callers build the tree elsewhere and pass
 * its root to bind. bind resolves toolbar, editText and clearIcon in that order.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeEditText;

public final class EditToolbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ThemeEditText editText;

  @NonNull
  public final AppCompatImageView clearIcon;

  @NonNull
  public final Toolbar toolbar;

  private EditToolbarBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar,
      @NonNull ThemeEditText editText, @NonNull AppCompatImageView clearIcon) {
    this.rootView = rootView;
    this.editText = editText;
    this.clearIcon = clearIcon;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditToolbarBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first one missing is reported.
    int id;
    // If editText and clearIcon are both missing, the break happens at editText and only that id
    // is named.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.editText;
      ThemeEditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.clearIcon;
      AppCompatImageView clearIcon = ViewBindings.findChildViewById(rootView, id);
      if (clearIcon == null) {
        break missingId;
      }

      // Only a LinearLayout root passes this cast; any other root type throws ClassCastException
      // once all three views are found.
      return new EditToolbarBinding((LinearLayout) rootView, toolbar, editText, clearIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
