/*
 * Binds the container2 layout, whose root is itself the FrameLayout exposed as container, so bind
 * does no child lookups.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import io.legado.app.R;

public final class ContainerBinding2 implements ViewBinding {
  private final FrameLayout root;

  public final FrameLayout container;

  private ContainerBinding2(FrameLayout root, FrameLayout container) {
    this.root = root;
    this.container = container;
  }

  @Override
  public FrameLayout getRoot() {
    return root;
  }

  /**
   * Shortcut with no parent and no attaching. The returned root has no parent and gets no layout
   * parameters from one.
   */
  public static ContainerBinding2 inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ContainerBinding2 inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.container2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ContainerBinding2 bind(View rootView) {
    // The explicit check matters because casting null would succeed and yield a binding whose
    // fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    FrameLayout container = (FrameLayout) rootView;

    return new ContainerBinding2((FrameLayout) rootView, container);
  }
}
