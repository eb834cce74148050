/*
 * Binds a swipe-to-refresh wrapper around a RecyclerViewAtPager2. bind finds the recycler view by
 * id and reuses the root as refreshLayout, so root and refreshLayout refer to the same
 * SwipeRefreshLayout.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.recycler.RecyclerViewAtPager2;

public final class PagerRefreshBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout root;

  @NonNull
  public final RecyclerViewAtPager2 pager;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  private PagerRefreshBinding(@NonNull SwipeRefreshLayout root,
      @NonNull RecyclerViewAtPager2 pager, @NonNull SwipeRefreshLayout refreshLayout) {
    this.root = root;
    this.pager = pager;
    this.refreshLayout = refreshLayout;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return root;
  }

  @NonNull
  public static PagerRefreshBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    missingId: {
      id = R.id.recycler_view;
      RecyclerViewAtPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // There is no lookup here because the refresh layout is the root itself, which
      // findChildViewById would not find. A root of another type therefore fails this cast instead
      // of reaching the error path.
      SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView;

      return new PagerRefreshBinding((SwipeRefreshLayout) rootView, pager, refreshLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
