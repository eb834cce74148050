/*
 * Inflates or wraps the auto_complete2 layout and holds typed references to its NestedScrollView
 * root and its AutoCompleteTextView child. Callers either use inflate to build the views or call
 * bind to wrap a view tree that already exists, and both paths end in bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.text.AutoCompleteTextView;

public final class AutoCompleteBinding2 implements ViewBinding {
   @NonNull
   private final NestedScrollView rootView;

   @NonNull
   public final AutoCompleteTextView autoComplete;

   private AutoCompleteBinding2(@NonNull NestedScrollView rootView, @NonNull AutoCompleteTextView autoComplete) {
      this.rootView = rootView;
      this.autoComplete = autoComplete;
   }

   @Override
   @NonNull
   public NestedScrollView getRoot() {
      return this.rootView;
   }

   @NonNull
   public static AutoCompleteBinding2 inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   @NonNull
   public static AutoCompleteBinding2 inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Passing parent with attachToRoot false lets the inflater give the root layout params from
      // the parent without adding it. The add happens only below, so a true attachToParent needs a
      // non-null parent.
      View root = inflater.inflate(R.layout.auto_complete2, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static AutoCompleteBinding2 bind(@NonNull View rootView) {
      int id = R.id.auto_complete;
      // The search runs through the root's children, not the root itself. A missing id makes bind
      // throw with the resource name, and a root that is not a NestedScrollView fails the cast
      // below.
      AutoCompleteTextView autoComplete = ViewBindings.findChildViewById(rootView, id);
      if (autoComplete == null) {
         String missingId = rootView.getResources().getResourceName(id);
         throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      } else {
         return new AutoCompleteBinding2((NestedScrollView)rootView, autoComplete);
      }
   }
}
