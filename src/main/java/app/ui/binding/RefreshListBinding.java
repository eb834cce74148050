/*
 * Holds a list screen's recycler view, refresh progress bar and toolbar alongside its LinearLayout
 * root. bind finds the three children by id in that order and returns a new binding when all of
 * them exist. Otherwise it throws NullPointerException carrying the resource name of the first
 * absent id. Only bind creates instances, so callers pass a view they inflated themselves.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import io.legado.app.R;
import io.legado.app.ui.widget.anima.RefreshProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class RefreshListBinding implements ViewBinding {
  private final LinearLayout rootView;

  /**
   * Declared as plain RecyclerView, so any RecyclerView subclass in the layout passes the lookup's
   * cast.
   */
  public final RecyclerView recyclerView;

  public final RefreshProgressBar progressRefresh;

  public final Toolbar toolbar;

  private RefreshListBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView recyclerView,
      @NonNull RefreshProgressBar progressRefresh, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.progressRefresh = progressRefresh;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RefreshListBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so the exception can name the one that failed.
    int id;
    missingId: {
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.progress_refresh;
      RefreshProgressBar progressRefresh = ViewBindings.findChildViewById(rootView, id);
      if (progressRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast to LinearLayout runs last; a root of another type throws ClassCastException
      // even after every child was found.
      return new RefreshListBinding((LinearLayout) rootView, recyclerView, progressRefresh,
          toolbar);
    }
    String resourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }

}
