/*
 * Holds typed references into the read_activity layout, whose FrameLayout root contains a read
 * view, a read menu, a search menu, two side icons, an overlay and a shadow view. Callers get an
 * instance through inflate, with or without a parent, or through bind on an already inflated tree.
 * Every path runs bind, which requires all seven children and otherwise throws an exception naming
 * the first missing one. The fields are final and set once, so a binding stays tied to the tree it
 * was built from.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.book.read.ReadMenu;
import io.legado.app.ui.book.read.SearchMenu;
import io.legado.app.ui.book.read.page.ReadView;

public final class ReadActivityBinding implements ViewBinding {
   @NonNull
   private final FrameLayout rootView;

   @NonNull
   public final ImageView leftIcon;

   /**
    * This field is typed only as View, so callers get no widget-specific methods without a cast;
    * shadow is the same.
    */
   @NonNull
   public final View overlay;

   @NonNull
   public final ReadMenu readMenu;

   @NonNull
   public final ReadView readView;

   @NonNull
   public final ImageView rightIcon;

   @NonNull
   public final SearchMenu searchMenu;

   @NonNull
   public final View shadow;

   private ReadActivityBinding(
      @NonNull FrameLayout rootView,
      @NonNull ImageView leftIcon,
      @NonNull View overlay,
      @NonNull ReadMenu readMenu,
      @NonNull ReadView readView,
      @NonNull ImageView rightIcon,
      @NonNull SearchMenu searchMenu,
      @NonNull View shadow
   ) {
      this.rootView = rootView;
      this.leftIcon = leftIcon;
      this.overlay = overlay;
      this.readMenu = readMenu;
      this.readView = readView;
      this.rightIcon = rightIcon;
      this.searchMenu = searchMenu;
      this.shadow = shadow;
   }

   @Override
   @NonNull
   public FrameLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ReadActivityBinding inflate(@NonNull LayoutInflater inflater) {
      // With no parent, no layout params are generated for the root from a container.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ReadActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      View root = inflater.inflate(R.layout.read_activity, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ReadActivityBinding bind(@NonNull View rootView) {
      // Lookups run left_icon, right_icon, overlay, read_menu, read_view, search_menu, shadow, and
      // id is overwritten just before each one. If read_view is missing, for instance, the thrown
      // message names read_view, and search_menu and shadow are never looked up.
      int id = R.id.left_icon;
      ImageView leftIcon = ViewBindings.findChildViewById(rootView, id);
      if (leftIcon != null) {
         id = R.id.right_icon;
         ImageView rightIcon = ViewBindings.findChildViewById(rootView, id);
         if (rightIcon != null) {
            id = R.id.overlay;
            View overlay = ViewBindings.findChildViewById(rootView, id);
            if (overlay != null) {
               id = R.id.read_menu;
               ReadMenu readMenu = ViewBindings.findChildViewById(rootView, id);
               if (readMenu != null) {
                  id = R.id.read_view;
                  ReadView readView = ViewBindings.findChildViewById(rootView, id);
                  if (readView != null) {
                     id = R.id.search_menu;
                     SearchMenu searchMenu = ViewBindings.findChildViewById(rootView, id);
                     if (searchMenu != null) {
                        id = R.id.shadow;
                        View shadow = ViewBindings.findChildViewById(rootView, id);
                        if (shadow != null) {
                           // The FrameLayout cast is made only here, after every child check has
                           // passed.
                           return new ReadActivityBinding(
                              (FrameLayout)rootView,
                              leftIcon,
                              overlay,
                              readMenu,
                              readView,
                              rightIcon,
                              searchMenu,
                              shadow
                           );
                        }
                     }
                  }
               }
            }
         }
      }

      // Control reaches this point only by falling out of the nested checks. The thrown type is
      // NullPointerException, so a caller catching a different exception type will not see it.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
