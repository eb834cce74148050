/*
 * Binds a list screen's views under a LinearLayout root: a fast-scroll recycler view, a rotating
 * loading indicator, a toolbar and four text views. bind resolves them in order and throws on the
 * first missing id. There is no inflate method, so callers pass an already inflated tree.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.anima.RotateLoading;
import io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView;
import io.legado.app.ui.widget.text.AccentTextView;

public final class LoadingListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final FastScrollRecyclerView recyclerView;

  @NonNull
  public final RotateLoading loadingView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final AccentTextView accentTextView1;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final AccentTextView accentTextView2;

  private LoadingListBinding(@NonNull LinearLayout root,
      @NonNull FastScrollRecyclerView recyclerView, @NonNull RotateLoading loadingView,
      @NonNull Toolbar toolbar, @NonNull TextView textView1,
      @NonNull AccentTextView accentTextView1, @NonNull TextView textView2,
      @NonNull AccentTextView accentTextView2) {
    this.root = root;
    this.recyclerView = recyclerView;
    this.loadingView = loadingView;
    this.toolbar = toolbar;
    this.textView1 = textView1;
    this.accentTextView1 = accentTextView1;
    this.textView2 = textView2;
    this.accentTextView2 = accentTextView2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static LoadingListBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    missingId: {
      // The lookup is scoped to rootView's descendants, so a recycler_view id used in other
      // layouts does not interfere here.
      id = R.id.recycler_view;
      FastScrollRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.rotate_loading;
      RotateLoading loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Plain TextView and AccentTextView fields alternate, and each variable's declared type must
      // match the view in the layout. findChildViewById is generic, so a mismatch shows up as a
      // ClassCastException at this assignment rather than as a null.
      id = R.id.primary_text;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.accent_text;
      AccentTextView accentTextView1 = ViewBindings.findChildViewById(rootView, id);
      if (accentTextView1 == null) {
        break missingId;
      }

      id = R.id.label_text;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.secondary_text;
      AccentTextView accentTextView2 = ViewBindings.findChildViewById(rootView, id);
      if (accentTextView2 == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. The root cast assumes the layout's top
      // element is a LinearLayout.
      return new LoadingListBinding((LinearLayout) rootView, recyclerView, loadingView, toolbar,
          textView1, accentTextView1, textView2, accentTextView2);
    }
    // Reached only through a break, so id holds the one lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
