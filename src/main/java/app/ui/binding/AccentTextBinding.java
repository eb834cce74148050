/*
 * Binds the views of the accent_text layout to typed fields: an icon, three accent text views, an
 * inner ConstraintLayout and a divider. inflate builds the view tree and hands its root to bind.
 * bind finds each child by id and passes all six to the private constructor, so an instance either
 * holds every child or is never created. A root that lacks any required id makes bind throw
 * instead of returning a partial object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.text.AccentTextView;

public final class AccentTextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AccentTextView authorText;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final AccentTextView titleText;

  @NonNull
  public final AccentTextView summaryText;

  @NonNull
  public final View divider;

  /**
   * Parameters follow bind's lookup order (icon, title, layout, author, summary, divider) rather
   * than the field order, so the call in bind must list the views in this sequence.
   */
  private AccentTextBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView iconView,
      @NonNull AccentTextView titleText, @NonNull ConstraintLayout contentLayout,
      @NonNull AccentTextView authorText, @NonNull AccentTextView summaryText,
      @NonNull View divider) {
    this.rootView = rootView;
    this.authorText = authorText;
    this.iconView = iconView;
    this.contentLayout = contentLayout;
    this.titleText = titleText;
    this.summaryText = summaryText;
    this.divider = divider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccentTextBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build LayoutParams from, so layout size
    // attributes on the root are not applied until the caller adds the view somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccentTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root rather than the parent,
    // which is what bind needs. The parent is still passed so the root gets LayoutParams of the
    // parent's type. When attachToParent is true, parent must be non-null because addView is
    // called on it.
    View root = inflater.inflate(R.layout.accent_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AccentTextBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first one missing is reported.
    int id;
    // Each failed lookup breaks out while id still holds the id just searched. For example, if
    // itemTitle and itemAuthor are both absent, the block exits with id equal to R.id.itemTitle,
    // and only that name reaches the message.
    missingId: {
      id = R.id.itemIcon;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.itemTitle;
      AccentTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.itemLayout;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.itemAuthor;
      AccentTextView authorText = ViewBindings.findChildViewById(rootView, id);
      if (authorText == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      // The summaryText field is filled from the subtitleText id, and contentLayout from
      // itemLayout, so a renamed id in the layout must be changed here, not in the field name.
      AccentTextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = R.id.itemDivider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; any other root type ends in
      // ClassCastException rather than the missing-view error.
      return new AccentTextBinding((ConstraintLayout) rootView, iconView, titleText, contentLayout,
          authorText, summaryText, divider);
    }
    // getResourceName turns the int id into its full package:type/entry name so the message
    // identifies the view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
