/*
 * Binds the image_text_item2 layout, a LinearLayout root with one ImageView and one TextView.
 * Callers either inflate it into a parent or wrap an existing view through bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;

public final class ImageTextItemBinding2 implements ViewBinding {
   private final LinearLayout rootView;

   @NonNull
   public final ImageView image;

   @NonNull
   public final TextView text;

   private ImageTextItemBinding2(@NonNull LinearLayout rootView, @NonNull ImageView image, @NonNull TextView text) {
      this.rootView = rootView;
      this.image = image;
      this.text = text;
   }

   @Override
   @NonNull
   public LinearLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ImageTextItemBinding2 inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      View root = inflater.inflate(R.layout.image_text_item2, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ImageTextItemBinding2 bind(@NonNull View rootView) {
      int id = R.id.image;
      // The image is looked up before the text, so when both are missing the error names
      // R.id.image.
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image != null) {
         id = R.id.text;
         TextView text = ViewBindings.findChildViewById(rootView, id);
         if (text != null) {
            // A root that is not a LinearLayout fails this cast with ClassCastException. A root
            // that is not a ViewGroup never gets here, because both lookups return null for it.
            return new ImageTextItemBinding2((LinearLayout)rootView, image, text);
         }
      }

      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
