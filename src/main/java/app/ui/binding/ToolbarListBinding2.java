/*
 * Binds a LinearLayout screen, inflated from toolbar_list, with a title bar and a FrameLayout
 * content slot. The one-argument inflate passes a null parent to the full form, which inflates,
 * optionally attaches and then binds. bind requires both content_frame and title_bar to be
 * present.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.TitleBar;

public final class ToolbarListBinding2 implements ViewBinding {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final TitleBar titleBar;

  private ToolbarListBinding2(@NonNull LinearLayout root, @NonNull FrameLayout content,
      @NonNull TitleBar titleBar) {
    this.root = root;
    this.content = content;
    this.titleBar = titleBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ToolbarListBinding2 inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarListBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching separately keeps the inflated view as the returned root, whereas inflating with
    // attach true would return the parent instead.
    View root = inflater.inflate(R.layout.toolbar_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarListBinding2 bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    missingId: {
      // content_frame is looked up before title_bar, so when both are absent the error names
      // content_frame.
      id = R.id.content_frame;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.title_bar;
      TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      return new ToolbarListBinding2((LinearLayout) rootView, content, titleBar);
    }
    // Only reached through a break; id then names whichever of the two lookups returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
