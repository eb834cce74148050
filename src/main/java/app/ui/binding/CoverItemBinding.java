/*
 * Binds the cover_item layout, giving typed access to its badge, cover image, loading indicator,
 * status text and overlay. inflate creates the tree from the layout and passes the root to bind.
 * bind looks up each child by id and throws, naming the id, at the first one it cannot find. The
 * root also serves as the content field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.anima.RotateLoading;
import io.legado.app.ui.widget.image.CoverImageView;
import io.legado.app.ui.widget.text.BadgeView;

public final class CoverItemBinding implements ViewBinding {
  private final ConstraintLayout root;

  public final BadgeView badge;

  /**
   * Same object as root, not a separate child view.
   */
  public final ConstraintLayout content;

  public final CoverImageView cover;

  public final RotateLoading loading;

  public final TextView statusText;

  public final View overlay;

  private CoverItemBinding(ConstraintLayout root, BadgeView badge, ConstraintLayout content,
      CoverImageView cover, RotateLoading loading, TextView statusText, View overlay) {
    this.root = root;
    this.badge = badge;
    this.content = content;
    this.cover = cover;
    this.loading = loading;
    this.statusText = statusText;
    this.overlay = overlay;
  }

  @Override
  public ConstraintLayout getRoot() {
    return root;
  }

  /**
   * parent is passed only so the inflater can build layout parameters. The view is attached by
   * addView, and only when attachToParent is true, which then needs a non-null parent.
   */
  public static CoverItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.cover_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static CoverItemBinding bind(View rootView) {
    // A view that is not found breaks out of the block, leaving its id in id.
    int id;
    missingId: {
      id = R.id.badge;
      BadgeView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      // Cast here, between the badge and cover lookups. A root that is not a ConstraintLayout
      // therefore fails with ClassCastException after the badge check but before the others.
      ConstraintLayout content = (ConstraintLayout) rootView;

      id = R.id.cover;
      CoverImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.loading;
      RotateLoading loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.overlay;
      View overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      return new CoverItemBinding((ConstraintLayout) rootView, badge, content, cover, loading,
          statusText, overlay);
    }
    // id still names the view whose lookup failed; for example, after a missing cover it holds
    // R.id.cover.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
