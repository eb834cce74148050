/*
 * Binds the list_item layout, exposing its icon and two text views. inflate creates and optionally
 * attaches the tree, then bind finds the three children by id and throws, naming the first one
 * missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;

public final class ListItemBinding implements ViewBinding {
  private final ConstraintLayout root;

  public final ImageView icon;

  /**
   * Looked up under R.id.item_name_text.
   */
  public final TextView nameText;

  public final TextView detailText;

  private ListItemBinding(ConstraintLayout root, ImageView icon, TextView nameText,
      TextView detailText) {
    this.root = root;
    this.icon = icon;
    this.nameText = nameText;
    this.detailText = detailText;
  }

  @Override
  public ConstraintLayout getRoot() {
    return root;
  }

  /**
   * Attaches with addView only when attachToParent is true, which requires a non-null parent. The
   * inflater gets attachToRoot false, so it never attaches on its own.
   */
  public static ListItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ListItemBinding bind(View rootView) {
    // A view that is not found breaks out of the block, leaving its id in id.
    int id;
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.item_name_text;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.detail_text;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed. The cast fails for any root that is not a
      // ConstraintLayout.
      return new ListItemBinding((ConstraintLayout) rootView, icon, nameText, detailText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
