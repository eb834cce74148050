/*
 * Binds the seek_bar_item layout: a LinearLayout root with a seek bar and a text view. Both
 * inflate forms route the inflated root into bind, which requires both children to be present and
 * otherwise throws with the missing id's name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;

public final class SeekBarItemBinding implements ViewBinding {
  private final LinearLayout root;

  public final AppCompatSeekBar seekBar;

  public final TextView valueText;

  private SeekBarItemBinding(LinearLayout root, AppCompatSeekBar seekBar, TextView valueText) {
    this.root = root;
    this.seekBar = seekBar;
    this.valueText = valueText;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  /**
   * Inflates without a parent and without attaching, leaving placement to the caller.
   */
  public static SeekBarItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SeekBarItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.seek_bar_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Runs only two lookups, seek_bar then value_text. If both are missing, seek_bar is the one
   * reported.
   */
  public static SeekBarItemBinding bind(View rootView) {
    // A view that is not found breaks out of the block, leaving its id in id.
    int id;
    missingId: {
      id = R.id.seek_bar;
      AppCompatSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.value_text;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      // The root and the two children are fixed here. The fields are final, so a binding always
      // refers to the tree it was built from.
      return new SeekBarItemBinding((LinearLayout) rootView, seekBar, valueText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
