/*
 * Gives typed access to the loading layout: a FrameLayout root that also appears as the public
 * frame field, plus a container, an icon, a progress bar, a message text and a button. inflate
 * always delegates to bind. bind checks the five children in turn and throws an exception naming
 * the first one that is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;

public final class LoadingBinding implements ViewBinding {
   @NonNull
   private final FrameLayout rootView;

   @NonNull
   public final Button button;

   @NonNull
   public final FrameLayout container;

   /**
    * This is the same FrameLayout as the root returned by getRoot; bind casts rootView twice to
    * fill both fields.
    */
   @NonNull
   public final FrameLayout frame;

   @NonNull
   public final AppCompatImageView icon;

   @NonNull
   public final TextView message;

   @NonNull
   public final ProgressBar progress;

   private LoadingBinding(
      @NonNull FrameLayout rootView,
      @NonNull Button button,
      @NonNull FrameLayout container,
      @NonNull FrameLayout frame,
      @NonNull AppCompatImageView icon,
      @NonNull TextView message,
      @NonNull ProgressBar progress
   ) {
      this.rootView = rootView;
      this.button = button;
      this.container = container;
      this.frame = frame;
      this.icon = icon;
      this.message = message;
      this.progress = progress;
   }

   @Override
   @NonNull
   public FrameLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static LoadingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflating with attachToRoot false and adding afterward keeps the return value as the
      // layout's own root instead of the parent, which bind needs for its FrameLayout cast.
      View root = inflater.inflate(R.layout.loading, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static LoadingBinding bind(@NonNull View rootView) {
      // The checks run in the order container, icon, progress, message, button. id is updated
      // before each one so the exception below reports the view that failed.
      int id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container != null) {
         id = R.id.icon;
         AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
         if (icon != null) {
            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress != null) {
               id = R.id.message;
               TextView message = ViewBindings.findChildViewById(rootView, id);
               if (message != null) {
                  id = R.id.button;
                  Button button = ViewBindings.findChildViewById(rootView, id);
                  if (button != null) {
                     // The root is cast only once every child is found, so a missing child is
                     // reported before a wrong root type.
                     FrameLayout frame = (FrameLayout)rootView;
                     return new LoadingBinding((FrameLayout)rootView, button, container, frame, icon, message, progress);
                  }
               }
            }
         }
      }

      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
