/*
 * Wraps the radio_button layout, a FrameLayout holding one ThemeRadioButton. It returns the root
 * through getRoot and exposes the button as a field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeRadioButton;

public final class RadioButtonBinding implements ViewBinding {
   @NonNull
   private final FrameLayout rootView;

   @NonNull
   public final ThemeRadioButton radioButton;

   private RadioButtonBinding(@NonNull FrameLayout rootView, @NonNull ThemeRadioButton radioButton) {
      this.rootView = rootView;
      this.radioButton = radioButton;
   }

   @Override
   @NonNull
   public FrameLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static RadioButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // The view stays unattached during inflation so that the returned view is the FrameLayout
      // root, not the parent; otherwise bind would cast the parent.
      View root = inflater.inflate(R.layout.radio_button, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static RadioButtonBinding bind(@NonNull View rootView) {
      int id = R.id.radio_button;
      // The radio button must be a descendant of the root. If the tree's root is itself the
      // button, this returns null and the NullPointerException names radio_button.
      ThemeRadioButton radioButton = ViewBindings.findChildViewById(rootView, id);
      if (radioButton == null) {
         String missingId = rootView.getResources().getResourceName(id);
         throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      } else {
         return new RadioButtonBinding((FrameLayout)rootView, radioButton);
      }
   }
}
