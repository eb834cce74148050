/*
 * Wraps an already inflated view tree whose LinearLayout root contains a recycler view, a toolbar,
 * a title and an accent text view. Unlike the other bindings it has no inflate, so bind is the
 * only way to get an instance and the caller is responsible for inflating the layout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.text.AccentTextView;

public final class ToolbarListBinding implements ViewBinding {
   @NonNull
   private final LinearLayout rootView;

   @NonNull
   public final AccentTextView accentText;

   @NonNull
   public final RecyclerView recyclerView;

   @NonNull
   public final Toolbar toolbar;

   @NonNull
   public final TextView title;

   private ToolbarListBinding(
      @NonNull LinearLayout rootView,
      @NonNull AccentTextView accentText,
      @NonNull RecyclerView recyclerView,
      @NonNull Toolbar toolbar,
      @NonNull TextView title
   ) {
      this.rootView = rootView;
      this.accentText = accentText;
      this.recyclerView = recyclerView;
      this.toolbar = toolbar;
      this.title = title;
   }

   @Override
   @NonNull
   public LinearLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ToolbarListBinding bind(@NonNull View rootView) {
      // The checks run in the order recycler_view, toolbar, title, accent_text. The first null
      // stops the search, and the exception names that id.
      int id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView != null) {
         id = R.id.toolbar;
         Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
         if (toolbar != null) {
            id = R.id.title;
            // The title is found anywhere beneath the root, including inside the toolbar. If ids
            // are duplicated, the match in the earliest child subtree wins.
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title != null) {
               id = R.id.accent_text;
               AccentTextView accentText = ViewBindings.findChildViewById(rootView, id);
               if (accentText != null) {
                  // The cast happens last, so a root of another ViewGroup type throws
                  // ClassCastException only after all four children are found.
                  return new ToolbarListBinding((LinearLayout)rootView, accentText, recyclerView, toolbar, title);
               }
            }
         }
      }

      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
