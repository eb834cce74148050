/*
 * Gives typed, direct access to the views of a list screen that has an action icon, a back icon, a
 * bar layout, a fast-scrolling list and an empty-state text. The static bind method looks up each
 * child by id in a fixed order and stops at the first one it cannot find. When all five are found,
 * it passes them with the cast root to the private constructor, and getRoot later returns that
 * root. Only bind creates instances, so the caller must inflate the layout first.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.legado.app.R;
import io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FastScrollListBinding3 implements ViewBinding {
  /**
   * The view given to bind, cast to ConstraintLayout; a root of any other type makes bind throw
   * ClassCastException.
   */
  private final ConstraintLayout rootView;

  public final AppCompatImageView ivAction;

  /**
   * Found by the id iv_return, which does not match the field's name.
   */
  public final AppCompatImageView ivBack;

  public final LinearLayout layoutBar;

  public final FastScrollRecyclerView recyclerView;

  public final TextView tvEmpty;

  private FastScrollListBinding3(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView ivAction, @NonNull AppCompatImageView ivBack,
      @NonNull LinearLayout layoutBar, @NonNull FastScrollRecyclerView recyclerView,
      @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.ivAction = ivAction;
    this.ivBack = ivBack;
    this.layoutBar = layoutBar;
    this.recyclerView = recyclerView;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FastScrollListBinding3 bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still names the view that came back null.
    int id;
    // Any break out of this labeled block skips the return and falls through to the throw below;
    // the block only finishes normally by returning.
    missingId: {
      id = R.id.iv_action;
      AppCompatImageView ivAction = ViewBindings.findChildViewById(rootView, id);
      if (ivAction == null) {
        break missingId;
      }

      id = R.id.iv_return;
      AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.layoutBar;
      LinearLayout layoutBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutBar == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      FastScrollRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      return new FastScrollListBinding3((ConstraintLayout) rootView, ivAction, ivBack, layoutBar,
          recyclerView, tvEmpty);
    }
    // Example: if iv_action is found but iv_return is not, id still holds R.id.iv_return here. The
    // message then names that resource in Android's package:type/entry form.
    String resourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }

}
