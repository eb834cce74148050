/*
 * Holds typed references to the nine required children of the check_box_form layout, whose root is
 * a ConstraintLayout. The inflate overloads create the view tree, attach it to a parent only on
 * request, and hand it to bind. bind resolves the two check boxes, three edit texts, two input
 * layouts and two text views in that order. It fails fast on the first missing one, so a binding
 * object exists only when every field is non-null.
 */
package app.ui.binding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeEditText;
import io.legado.app.ui.widget.checkbox.SmoothCheckBox;
import io.legado.app.ui.widget.text.TextInputLayout;

/**
 * Binds to the Check Box with Edit Text Form layout.
 */
public final class CheckBoxFormBinding implements ViewBinding {
  /**
   * Exposed through getRoot; the other fields are the public children.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SmoothCheckBox checkBoxOne;

  @NonNull
  public final SmoothCheckBox checkBoxTwo;

  @NonNull
  public final ThemeEditText editFirst;

  @NonNull
  public final ThemeEditText editSecond;

  @NonNull
  public final ThemeEditText editThird;

  @NonNull
  public final TextInputLayout inputFirst;

  @NonNull
  public final TextInputLayout inputSecond;

  @NonNull
  public final TextView textViewOne;

  @NonNull
  public final TextView textViewTwo;

  /**
   * Private, so bind is the only way to obtain an instance with all ten references set.
   */
  private CheckBoxFormBinding(@NonNull ConstraintLayout rootView,
      @NonNull SmoothCheckBox checkBoxOne, @NonNull SmoothCheckBox checkBoxTwo,
      @NonNull ThemeEditText editFirst, @NonNull ThemeEditText editSecond,
      @NonNull ThemeEditText editThird, @NonNull TextInputLayout inputFirst,
      @NonNull TextInputLayout inputSecond, @NonNull TextView textViewOne,
      @NonNull TextView textViewTwo) {
    this.rootView = rootView;
    this.checkBoxOne = checkBoxOne;
    this.checkBoxTwo = checkBoxTwo;
    this.editFirst = editFirst;
    this.editSecond = editSecond;
    this.editThird = editThird;
    this.inputFirst = inputFirst;
    this.inputSecond = inputSecond;
    this.textViewOne = textViewOne;
    this.textViewTwo = textViewTwo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckBoxFormBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached inflate with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static CheckBoxFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Attachment is deliberately left to the inflater as false and done with addView afterwards.
    // parent may be null only when attachToRoot is false.
    View root = inflater.inflate(R.layout.check_box_form,
            parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static CheckBoxFormBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup jumps to the code after this block with id still set to the id that was
    // just tried.
    missingId : {
      // Lookup order sets which id is reported. If several views are missing, only the first one
      // in this sequence appears in the exception.
      id = R.id.check_box_one;
      SmoothCheckBox checkBoxOne = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxOne == null) {
        break missingId;
      }

      id = R.id.check_box_two;
      SmoothCheckBox checkBoxTwo = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxTwo == null) {
        break missingId;
      }

      // editFirst, editSecond and editThird are read from edit_one, edit_two and edit_three
      // respectively.
      id = R.id.edit_one;
      ThemeEditText editFirst = ViewBindings.findChildViewById(rootView, id);
      if (editFirst == null) {
        break missingId;
      }

      id = R.id.edit_two;
      ThemeEditText editSecond = ViewBindings.findChildViewById(rootView, id);
      if (editSecond == null) {
        break missingId;
      }

      id = R.id.edit_three;
      ThemeEditText editThird = ViewBindings.findChildViewById(rootView, id);
      if (editThird == null) {
        break missingId;
      }

      // inputFirst and inputSecond are separate views from the edit texts and are looked up by
      // their own ids.
      id = R.id.input_first;
      TextInputLayout inputFirst = ViewBindings.findChildViewById(rootView, id);
      if (inputFirst == null) {
        break missingId;
      }

      id = R.id.input_second;
      TextInputLayout inputSecond = ViewBindings.findChildViewById(rootView, id);
      if (inputSecond == null) {
        break missingId;
      }

      // textViewOne and textViewTwo are read from text_view_left and text_view_right, not from ids
      // named one and two.
      id = R.id.text_view_left;
      TextView textViewOne = ViewBindings.findChildViewById(rootView, id);
      if (textViewOne == null) {
        break missingId;
      }

      id = R.id.text_view_right;
      TextView textViewTwo = ViewBindings.findChildViewById(rootView, id);
      if (textViewTwo == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded. The cast requires the root passed in to be a
      // ConstraintLayout.
      return new CheckBoxFormBinding((ConstraintLayout) rootView, checkBoxOne, checkBoxTwo,
          editFirst, editSecond, editThird, inputFirst, inputSecond, textViewOne, textViewTwo);
    }
    // For example, if edit_two is missing, the lookups stop there and the message names edit_two,
    // even when later ids such as input_first are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
