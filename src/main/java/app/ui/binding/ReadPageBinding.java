/*
 * Binds the read_page layout, a ConstraintLayout page with a top bar, a bottom bar, six battery
 * views, a content frame, a content text view, a divider, a footer and a page shadow. The rootView
 * field and pageLayout point at the same ConstraintLayout. inflate produces the tree and always
 * passes it to bind, which checks thirteen children in a fixed order and constructs the binding
 * only when all are present. Otherwise bind throws a NullPointerException carrying the resource
 * name of the first child that is absent. There is no parameterless inflate, so callers provide a
 * parent argument even if it is null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.book.read.page.ContentTextView;
import io.legado.app.ui.widget.BatteryView;

public final class ReadPageBinding implements ViewBinding {
   @NonNull
   private final ConstraintLayout rootView;

   @NonNull
   public final BatteryView battery1;

   @NonNull
   public final BatteryView battery2;

   @NonNull
   public final BatteryView battery3;

   @NonNull
   public final BatteryView battery4;

   @NonNull
   public final BatteryView battery5;

   @NonNull
   public final BatteryView battery6;

   @NonNull
   public final ConstraintLayout bottomBar;

   @NonNull
   public final FrameLayout contentFrame;

   @NonNull
   public final ContentTextView contentText;

   /**
    * This field is typed as plain View, as is shadow, so only base View methods are available
    * without a cast.
    */
   @NonNull
   public final View divider;

   @NonNull
   public final FrameLayout footer;

   // the root layout itself, also exposed as a view field
   @NonNull
   public final ConstraintLayout pageLayout;

   /**
    * This field is filled from the view with id page_shadow, not from an id named shadow.
    */
   @NonNull
   public final View shadow;

   @NonNull
   public final ConstraintLayout topBar;

   /**
    * The parameters after rootView run alphabetically by field name, not in bind's lookup order.
    * Match arguments to parameters by name when adding or removing a view, because many neighbours
    * share a type and a swap would still compile.
    */
   private ReadPageBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull BatteryView battery1,
      @NonNull BatteryView battery2,
      @NonNull BatteryView battery3,
      @NonNull BatteryView battery4,
      @NonNull BatteryView battery5,
      @NonNull BatteryView battery6,
      @NonNull ConstraintLayout bottomBar,
      @NonNull FrameLayout contentFrame,
      @NonNull ContentTextView contentText,
      @NonNull View divider,
      @NonNull FrameLayout footer,
      @NonNull ConstraintLayout pageLayout,
      @NonNull View shadow,
      @NonNull ConstraintLayout topBar
   ) {
      this.rootView = rootView;
      this.battery1 = battery1;
      this.battery2 = battery2;
      this.battery3 = battery3;
      this.battery4 = battery4;
      this.battery5 = battery5;
      this.battery6 = battery6;
      this.bottomBar = bottomBar;
      this.contentFrame = contentFrame;
      this.contentText = contentText;
      this.divider = divider;
      this.footer = footer;
      this.pageLayout = pageLayout;
      this.shadow = shadow;
      this.topBar = topBar;
   }

   @Override
   @NonNull
   public ConstraintLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ReadPageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // The inflation is unattached, so the inflater returns the ConstraintLayout root itself. A
      // true attachToParent then requires a non-null parent for addView.
      View root = inflater.inflate(R.layout.read_page, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ReadPageBinding bind(@NonNull View rootView) {
      // The content text is checked first, then the two bars, then battery_1 through battery_6,
      // divider, content_frame, footer and page_shadow. Because id is reassigned before each
      // lookup, a missing battery_4, say, leaves id equal to R.id.battery_4 for the message.
      int id = R.id.content_text;
      ContentTextView contentText = ViewBindings.findChildViewById(rootView, id);
      if (contentText != null) {
         id = R.id.top_bar;
         ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
         if (topBar != null) {
            id = R.id.bottom_bar;
            ConstraintLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
            if (bottomBar != null) {
               id = R.id.battery_1;
               BatteryView battery1 = ViewBindings.findChildViewById(rootView, id);
               if (battery1 != null) {
                  id = R.id.battery_2;
                  BatteryView battery2 = ViewBindings.findChildViewById(rootView, id);
                  if (battery2 != null) {
                     id = R.id.battery_3;
                     BatteryView battery3 = ViewBindings.findChildViewById(rootView, id);
                     if (battery3 != null) {
                        id = R.id.battery_4;
                        BatteryView battery4 = ViewBindings.findChildViewById(rootView, id);
                        if (battery4 != null) {
                           id = R.id.battery_5;
                           BatteryView battery5 = ViewBindings.findChildViewById(rootView, id);
                           if (battery5 != null) {
                              id = R.id.battery_6;
                              BatteryView battery6 = ViewBindings.findChildViewById(rootView, id);
                              if (battery6 != null) {
                                 id = R.id.divider;
                                 View divider = ViewBindings.findChildViewById(rootView, id);
                                 if (divider != null) {
                                    id = R.id.content_frame;
                                    FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
                                    if (contentFrame != null) {
                                       // The cast sits between the content_frame and footer
                                       // lookups. A non-ConstraintLayout root is therefore
                                       // detected, as a ClassCastException, only once the first
                                       // eleven children have been found.
                                       ConstraintLayout root = (ConstraintLayout)rootView;
                                       id = R.id.footer;
                                       FrameLayout footer = ViewBindings.findChildViewById(rootView, id);
                                       if (footer != null) {
                                          id = R.id.page_shadow;
                                          View shadow = ViewBindings.findChildViewById(rootView, id);
                                          if (shadow != null) {
                                             // root is passed twice: first as rootView for getRoot
                                             // and again as pageLayout.
                                             return new ReadPageBinding(
                                                root,
                                                battery1,
                                                battery2,
                                                battery3,
                                                battery4,
                                                battery5,
                                                battery6,
                                                bottomBar,
                                                contentFrame,
                                                contentText,
                                                divider,
                                                footer,
                                                root,
                                                shadow,
                                                topBar
                                             );
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // This is reached only when a lookup returned null, and the message is built from the id
      // left by that last lookup.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
