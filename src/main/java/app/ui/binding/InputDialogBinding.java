/*
 * Binds the input_dialog layout, whose LinearLayout root holds two buttons, an edit text, two
 * panels, a title bar and five labels. Callers either inflate it, with or without a parent, or
 * pass an existing tree to bind. Both paths end in bind, which checks each child by id in turn and
 * throws, naming the first one absent. The resulting object only holds view references and adds no
 * behaviour of its own.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.legado.app.R;
import io.legado.app.ui.widget.TitleBar;

public final class InputDialogBinding implements ViewBinding {
  /**
   * Root view, set from the cast in bind and returned by getRoot.
   */
  private final LinearLayout root;

  public final MaterialButton confirmButton;

  public final MaterialButton cancelButton;

  public final EditText inputText;

  public final LinearLayout leftPanel;

  public final LinearLayout rightPanel;

  public final TitleBar titleBar;

  public final TextView labelOne;

  public final TextView labelTwo;

  public final TextView labelThree;

  public final TextView labelFour;

  public final TextView labelFive;

  private InputDialogBinding(LinearLayout root, MaterialButton confirmButton,
      MaterialButton cancelButton, EditText inputText, LinearLayout leftPanel,
      LinearLayout rightPanel, TitleBar titleBar, TextView labelOne, TextView labelTwo,
      TextView labelThree, TextView labelFour, TextView labelFive) {
    this.root = root;
    this.confirmButton = confirmButton;
    this.cancelButton = cancelButton;
    this.inputText = inputText;
    this.leftPanel = leftPanel;
    this.rightPanel = rightPanel;
    this.titleBar = titleBar;
    this.labelOne = labelOne;
    this.labelTwo = labelTwo;
    this.labelThree = labelThree;
    this.labelFour = labelFour;
    this.labelFive = labelFive;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  /**
   * No-parent form: the layout's root gets no layout parameters from a parent and is not attached,
   * so the caller must attach it.
   */
  public static InputDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is given to the inflater only for layout parameters. Attaching happens through addView
   * when attachToParent is true, which then requires parent to be non-null.
   */
  public static InputDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.input_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The checks run from confirm_button to label_five. A layout missing both input_text and
   * label_two reports input_text, because it is looked up first.
   */
  public static InputDialogBinding bind(View rootView) {
    // A view that is not found breaks out of the block, leaving its id in id.
    int id;
    missingId: {
      id = R.id.confirm_button;
      MaterialButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.input_text;
      EditText inputText = ViewBindings.findChildViewById(rootView, id);
      if (inputText == null) {
        break missingId;
      }

      id = R.id.left_panel;
      LinearLayout leftPanel = ViewBindings.findChildViewById(rootView, id);
      if (leftPanel == null) {
        break missingId;
      }

      id = R.id.right_panel;
      LinearLayout rightPanel = ViewBindings.findChildViewById(rootView, id);
      if (rightPanel == null) {
        break missingId;
      }

      id = R.id.title_bar;
      TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.label_one;
      TextView labelOne = ViewBindings.findChildViewById(rootView, id);
      if (labelOne == null) {
        break missingId;
      }

      id = R.id.label_two;
      TextView labelTwo = ViewBindings.findChildViewById(rootView, id);
      if (labelTwo == null) {
        break missingId;
      }

      id = R.id.label_three;
      TextView labelThree = ViewBindings.findChildViewById(rootView, id);
      if (labelThree == null) {
        break missingId;
      }

      id = R.id.label_four;
      TextView labelFour = ViewBindings.findChildViewById(rootView, id);
      if (labelFour == null) {
        break missingId;
      }

      id = R.id.label_five;
      TextView labelFive = ViewBindings.findChildViewById(rootView, id);
      if (labelFive == null) {
        break missingId;
      }

      // The cast runs only after all eleven children are found. A root that is not a LinearLayout
      // raises ClassCastException instead of the missing-view error.
      return new InputDialogBinding((LinearLayout) rootView, confirmButton, cancelButton, inputText,
          leftPanel, rightPanel, titleBar, labelOne, labelTwo, labelThree, labelFour, labelFive);
    }
    // Reached only through a break. id holds the resource id of the failed lookup, resolved here
    // to its readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
