/*
 * Holds the check box and two text views of the constraint_item layout under a ConstraintLayout
 * root. inflate creates the tree from the layout resource, optionally adds it to the parent, and
 * passes it to bind. bind resolves the three children in a fixed order and builds the binding only
 * when every one is found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeCheckBox;

public final class ConstraintItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout root;

  @NonNull
  public final ThemeCheckBox checkBox;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  private ConstraintItemBinding(@NonNull ConstraintLayout root, @NonNull ThemeCheckBox checkBox,
      @NonNull TextView textView1, @NonNull TextView textView2) {
    this.root = root;
    this.checkBox = checkBox;
    this.textView1 = textView1;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static ConstraintItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given so its layout parameters apply to the new root, while adding stays the
    // caller's choice. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.constraint_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConstraintItemBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    missingId: {
      // id is reassigned before each lookup, so after a break it holds the first missing id. For
      // example, if item_text_1 is absent, the message names it and item_text_2 is never searched.
      id = R.id.item_check_box;
      ThemeCheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.item_text_1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.item_text_2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      return new ConstraintItemBinding((ConstraintLayout) rootView, checkBox, textView1, textView2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
