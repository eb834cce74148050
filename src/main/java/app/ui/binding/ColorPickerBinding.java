/*
 * Wraps the color_picker layout, whose LinearLayout root holds two image icons, two labels and a
 * ThemeSeekBar, and exposes each as a public final field. inflate builds the tree and delegates to
 * bind. bind resolves the five children in a fixed order and builds the binding only when all of
 * them exist. There is no parameterless inflate here, so callers always pass a parent argument,
 * which may be null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeSeekBar;

public final class ColorPickerBinding implements ViewBinding {
   @NonNull
   private final LinearLayout rootView;

   @NonNull
   public final AppCompatImageView icon1;

   @NonNull
   public final AppCompatImageView icon2;

   @NonNull
   public final TextView label1;

   @NonNull
   public final TextView label2;

   @NonNull
   public final ThemeSeekBar seekBar;

   private ColorPickerBinding(
      @NonNull LinearLayout rootView,
      @NonNull AppCompatImageView icon1,
      @NonNull AppCompatImageView icon2,
      @NonNull TextView label1,
      @NonNull TextView label2,
      @NonNull ThemeSeekBar seekBar
   ) {
      this.rootView = rootView;
      this.icon1 = icon1;
      this.icon2 = icon2;
      this.label1 = label1;
      this.label2 = label2;
      this.seekBar = seekBar;
   }

   @Override
   @NonNull
   public LinearLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ColorPickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // The parent is consulted only for layout params here. The view is added by hand below when
      // attachToParent is true, which then requires parent to be non-null.
      View root = inflater.inflate(R.layout.color_picker, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ColorPickerBinding bind(@NonNull View rootView) {
      // The lookup order is icon_1, icon_2, seek_bar, label_1, label_2, which differs from the
      // constructor's argument order. The first one missing decides which id the exception names.
      int id = R.id.icon_1;
      AppCompatImageView icon1 = ViewBindings.findChildViewById(rootView, id);
      if (icon1 != null) {
         id = R.id.icon_2;
         AppCompatImageView icon2 = ViewBindings.findChildViewById(rootView, id);
         if (icon2 != null) {
            id = R.id.seek_bar;
            ThemeSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
            if (seekBar != null) {
               id = R.id.label_1;
               TextView label1 = ViewBindings.findChildViewById(rootView, id);
               if (label1 != null) {
                  id = R.id.label_2;
                  TextView label2 = ViewBindings.findChildViewById(rootView, id);
                  if (label2 != null) {
                     // The LinearLayout cast runs only after all five children are found, so a
                     // missing child is reported before a wrong root type.
                     return new ColorPickerBinding((LinearLayout)rootView, icon1, icon2, label1, label2, seekBar);
                  }
               }
            }
         }
      }

      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
