/*
 * Gives typed access to a flexbox tag area, a toolbar and a bottom LinearLayout inside a
 * FrameLayout root. It only binds a tree inflated elsewhere. bind looks up tagLayout, toolbar and
 * bottomLayout in that order and builds the binding only when all three are present.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;

import io.legado.app.R;

public final class FlexToolbarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FlexboxLayout tagLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout bottomLayout;

  private FlexToolbarBinding(@NonNull FrameLayout rootView, @NonNull FlexboxLayout tagLayout,
      @NonNull Toolbar toolbar, @NonNull LinearLayout bottomLayout) {
    this.rootView = rootView;
    this.tagLayout = tagLayout;
    this.toolbar = toolbar;
    this.bottomLayout = bottomLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FlexToolbarBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first one missing is reported.
    int id;
    // If toolbar and bottomLayout are both absent, id still holds R.id.toolbar at the break, so
    // the message names toolbar.
    missingId: {
      id = R.id.tagLayout;
      FlexboxLayout tagLayout = ViewBindings.findChildViewById(rootView, id);
      if (tagLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.bottomLayout;
      LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      // The root has to be a FrameLayout for this cast; another type throws ClassCastException
      // after the lookups succeed.
      return new FlexToolbarBinding((FrameLayout) rootView, tagLayout, toolbar, bottomLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
