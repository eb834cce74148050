/*
 * Holds typed references to the views of the book_info2 layout: a ConstraintLayout root, a scroll
 * view, a recycler view, a loading spinner, seven text views and a title bar. Both inflate
 * overloads build the view tree and hand it to bind. bind looks up each required child and returns
 * a binding only when all ten are present. The binding keeps no state beyond the final view
 * fields, which the constructor sets once.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.NoChildScrollNestedScrollView;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.anima.RotateLoading;

public final class BookInfoBinding2 implements ViewBinding {
   @NonNull
   private final ConstraintLayout rootView;

   /**
    * This is the same object as the root. bind casts it rather than looking it up, because the
    * child lookup never matches the root itself.
    */
   @NonNull
   public final ConstraintLayout content;

   @NonNull
   public final RecyclerView recyclerView;

   @NonNull
   public final RotateLoading loading;

   @NonNull
   public final NoChildScrollNestedScrollView scrollView;

   @NonNull
   public final TextView text1;

   @NonNull
   public final TextView text2;

   @NonNull
   public final TextView text3;

   @NonNull
   public final TextView text4;

   @NonNull
   public final TextView text5;

   @NonNull
   public final TextView text6;

   @NonNull
   public final TextView text7;

   @NonNull
   public final TitleBar titleBar;

   private BookInfoBinding2(
      @NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout content,
      @NonNull RecyclerView recyclerView,
      @NonNull RotateLoading loading,
      @NonNull NoChildScrollNestedScrollView scrollView,
      @NonNull TextView text1,
      @NonNull TextView text2,
      @NonNull TextView text3,
      @NonNull TextView text4,
      @NonNull TextView text5,
      @NonNull TextView text6,
      @NonNull TextView text7,
      @NonNull TitleBar titleBar
   ) {
      this.rootView = rootView;
      this.content = content;
      this.recyclerView = recyclerView;
      this.loading = loading;
      this.scrollView = scrollView;
      this.text1 = text1;
      this.text2 = text2;
      this.text3 = text3;
      this.text4 = text4;
      this.text5 = text5;
      this.text6 = text6;
      this.text7 = text7;
      this.titleBar = titleBar;
   }

   @Override
   @NonNull
   public ConstraintLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static BookInfoBinding2 inflate(@NonNull LayoutInflater inflater) {
      // With no parent, the root gets no layout params from a container until something adds it to
      // one.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static BookInfoBinding2 inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // The root is inflated unattached so the inflater returns the layout's own ConstraintLayout
      // and not the parent. It is added by hand afterward, which requires a non-null parent when
      // attachToParent is true.
      View root = inflater.inflate(R.layout.book_info2, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static BookInfoBinding2 bind(@NonNull View rootView) {
      // Each lookup first stores its id in id, so when a lookup returns null, control falls
      // through to the throw with id still naming that view. For example, if text_3 is absent, the
      // message carries the resource name for R.id.text_3 and later views are never searched.
      int id = R.id.scroll_view;
      NoChildScrollNestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView != null) {
         // The cast happens only after scroll_view is found. A root that is not a ConstraintLayout
         // throws ClassCastException here rather than the missing-view error.
         ConstraintLayout content = (ConstraintLayout)rootView;
         id = R.id.recycler_view;
         RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
         if (recyclerView != null) {
            id = R.id.loading;
            RotateLoading loading = ViewBindings.findChildViewById(rootView, id);
            if (loading != null) {
               id = R.id.text_1;
               TextView text1 = ViewBindings.findChildViewById(rootView, id);
               if (text1 != null) {
                  id = R.id.text_2;
                  TextView text2 = ViewBindings.findChildViewById(rootView, id);
                  if (text2 != null) {
                     id = R.id.text_3;
                     TextView text3 = ViewBindings.findChildViewById(rootView, id);
                     if (text3 != null) {
                        id = R.id.text_4;
                        TextView text4 = ViewBindings.findChildViewById(rootView, id);
                        if (text4 != null) {
                           id = R.id.text_5;
                           TextView text5 = ViewBindings.findChildViewById(rootView, id);
                           if (text5 != null) {
                              id = R.id.text_6;
                              TextView text6 = ViewBindings.findChildViewById(rootView, id);
                              if (text6 != null) {
                                 id = R.id.text_7;
                                 TextView text7 = ViewBindings.findChildViewById(rootView, id);
                                 if (text7 != null) {
                                    id = R.id.title_bar;
                                    TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
                                    if (titleBar != null) {
                                       // content is passed twice: once as the root returned by
                                       // getRoot and once as the public content field.
                                       return new BookInfoBinding2(
                                          content, content, recyclerView, loading, scrollView, text1, text2, text3, text4, text5, text6, text7, titleBar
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

      // This is reached only when some lookup returned null. getResourceName turns the failing id
      // into its package:type/name string for the message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
