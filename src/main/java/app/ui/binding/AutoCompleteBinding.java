/*
 * Wraps the auto_complete layout, whose root is a NestedScrollView, and holds typed references to
 * five required child views. Callers either inflate the layout through one of the two inflate
 * overloads, both of which end in bind, or pass an already inflated view straight to bind. bind
 * looks up each child by resource id in a fixed order and builds the binding only when every one
 * is found. The first id that is absent becomes an exception that names that resource.
 */
package app.ui.binding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeSwitch;
import io.legado.app.ui.widget.text.AutoCompleteTextView;
import io.legado.app.ui.widget.text.TextInputLayout;

public final class AutoCompleteBinding implements ViewBinding {

  /**
   * Reached from outside only through getRoot, which satisfies the ViewBinding contract.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final AutoCompleteTextView autoCompleteText;

  @NonNull
  public final ThemeSwitch switchView;

  @NonNull
  public final TextInputLayout textInputLayout;

  @NonNull
  public final TextView textViewOne;

  @NonNull
  public final TextView textViewTwo;

  /**
   * Called only from bind, and only after every lookup has returned a non-null view.
   */
  private AutoCompleteBinding(@NonNull NestedScrollView rootView,
      @NonNull AutoCompleteTextView autoCompleteText, @NonNull ThemeSwitch switchView,
      @NonNull TextInputLayout textInputLayout, @NonNull TextView textViewOne,
      @NonNull TextView textViewTwo) {
    this.rootView = rootView;
    this.autoCompleteText = autoCompleteText;
    this.switchView = switchView;
    this.textInputLayout = textInputLayout;
    this.textViewOne = textViewOne;
    this.textViewTwo = textViewTwo;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AutoCompleteBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root receives no layout params from a parent and is
    // returned unattached.
    return inflate(inflater, null, false);
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static AutoCompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup target, boolean attachToTarget) {
    // The inflater is never asked to attach. Passing target still lets it build layout params for
    // the root, and attaching is done by hand below. When attachToTarget is true, target must be
    // non-null or addView throws.
    View root = inflater.inflate(R.layout.auto_complete, target, /* attachToRoot= */ false);
    if (attachToTarget) {
      target.addView(root);
    }
    return bind(root);
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static AutoCompleteBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this labelled block and skips the constructor call. Because
    // id holds the last id tried, the exception after the block names exactly the view that was
    // missing.
    missingId : {
      id = R.id.auto_complete_text;
      AutoCompleteTextView autoCompleteText = ViewBindings.findChildViewById(rootView, id);
      if (autoCompleteText == null) {
        break missingId;
      }

      id = R.id.switch_toggle;
      ThemeSwitch switchView = ViewBindings.findChildViewById(rootView, id);
      if (switchView == null) {
        break missingId;
      }

      id = R.id.text_input_layout;
      TextInputLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayout == null) {
        break missingId;
      }

      id = R.id.text_view_one;
      TextView textViewOne = ViewBindings.findChildViewById(rootView, id);
      if (textViewOne == null) {
        break missingId;
      }

      id = R.id.text_view_two;
      TextView textViewTwo = ViewBindings.findChildViewById(rootView, id);
      if (textViewTwo == null) {
        break missingId;
      }

      // The cast assumes the layout root is a NestedScrollView; handing bind a view of another
      // type throws ClassCastException.
      return new AutoCompleteBinding((NestedScrollView) rootView, autoCompleteText, switchView,
          textInputLayout, textViewOne, textViewTwo);
    }
    // For example, if switch_toggle is absent, id still equals R.id.switch_toggle when control
    // leaves the block, so the message ends with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
