/*
 * Wraps an existing view tree whose root is a FrameLayout, giving typed access to its toolbar,
 * title text and search input. Unlike the other bindings it has no inflate, so bind is the only
 * way in and the caller supplies the inflated root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeEditText;

public final class SearchBarBinding implements ViewBinding {
  private final FrameLayout root;

  public final Toolbar toolbar;

  public final TextView titleText;

  public final ThemeEditText searchInput;

  private SearchBarBinding(FrameLayout root, Toolbar toolbar, TextView titleText,
      ThemeEditText searchInput) {
    this.root = root;
    this.toolbar = toolbar;
    this.titleText = titleText;
    this.searchInput = searchInput;
  }

  @Override
  public FrameLayout getRoot() {
    return root;
  }

  /**
   * Looks up toolbar, title_text and search_input in that order. The first null leaves its id set
   * and jumps to the throw, so only that one is named.
   */
  public static SearchBarBinding bind(View rootView) {
    // A view that is not found breaks out of the block, leaving its id in id.
    int id;
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.search_input;
      ThemeEditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      // The root is cast, not searched for, so it must itself be a FrameLayout.
      return new SearchBarBinding((FrameLayout) rootView, toolbar, titleText, searchInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
