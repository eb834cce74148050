/*
 * Maps the views of a scrolling detail panel onto final fields under a NestedScrollView root: two
 * smooth check boxes, twelve detail seek bars, an inner linear layout and two accent text views.
 * Only bind is offered, so the caller inflates or supplies the view tree first. bind looks each
 * child up by id in a fixed order. It stops at the first one not found and reports its resource
 * name instead of building a partial binding.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.DetailSeekBar;
import io.legado.app.ui.widget.checkbox.SmoothCheckBox;
import io.legado.app.ui.widget.text.AccentTextView;

public final class DetailScrollBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as NestedScrollView
   * rather than View.
   */
  @NonNull
  private final NestedScrollView root;

  @NonNull
  public final SmoothCheckBox firstCheckBox;

  @NonNull
  public final SmoothCheckBox secondCheckBox;

  @NonNull
  public final DetailSeekBar detailSeekBar1;

  @NonNull
  public final DetailSeekBar detailSeekBar2;

  @NonNull
  public final DetailSeekBar detailSeekBar3;

  @NonNull
  public final DetailSeekBar detailSeekBar4;

  @NonNull
  public final DetailSeekBar detailSeekBar5;

  @NonNull
  public final DetailSeekBar detailSeekBar6;

  @NonNull
  public final DetailSeekBar detailSeekBar7;

  @NonNull
  public final DetailSeekBar detailSeekBar8;

  @NonNull
  public final DetailSeekBar detailSeekBar9;

  @NonNull
  public final DetailSeekBar detailSeekBar10;

  @NonNull
  public final DetailSeekBar detailSeekBar11;

  @NonNull
  public final DetailSeekBar detailSeekBar12;

  /**
   * Unlike the bindings whose layout field is the root, this layout is a descendant found by
   * detail_layout.
   */
  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final AccentTextView titleText;

  @NonNull
  public final AccentTextView valueText;

  /**
   * Private, so instances come only from bind, after each argument has been checked non-null.
   */
  private DetailScrollBinding(@NonNull NestedScrollView root,
      @NonNull SmoothCheckBox firstCheckBox, @NonNull SmoothCheckBox secondCheckBox,
      @NonNull DetailSeekBar detailSeekBar1, @NonNull DetailSeekBar detailSeekBar2,
      @NonNull DetailSeekBar detailSeekBar3, @NonNull DetailSeekBar detailSeekBar4,
      @NonNull DetailSeekBar detailSeekBar5, @NonNull DetailSeekBar detailSeekBar6,
      @NonNull DetailSeekBar detailSeekBar7, @NonNull DetailSeekBar detailSeekBar8,
      @NonNull DetailSeekBar detailSeekBar9, @NonNull DetailSeekBar detailSeekBar10,
      @NonNull DetailSeekBar detailSeekBar11, @NonNull DetailSeekBar detailSeekBar12,
      @NonNull LinearLayout layout, @NonNull AccentTextView titleText,
      @NonNull AccentTextView valueText) {
    this.root = root;
    this.firstCheckBox = firstCheckBox;
    this.secondCheckBox = secondCheckBox;
    this.detailSeekBar1 = detailSeekBar1;
    this.detailSeekBar2 = detailSeekBar2;
    this.detailSeekBar3 = detailSeekBar3;
    this.detailSeekBar4 = detailSeekBar4;
    this.detailSeekBar5 = detailSeekBar5;
    this.detailSeekBar6 = detailSeekBar6;
    this.detailSeekBar7 = detailSeekBar7;
    this.detailSeekBar8 = detailSeekBar8;
    this.detailSeekBar9 = detailSeekBar9;
    this.detailSeekBar10 = detailSeekBar10;
    this.detailSeekBar11 = detailSeekBar11;
    this.detailSeekBar12 = detailSeekBar12;
    this.layout = layout;
    this.titleText = titleText;
    this.valueText = valueText;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return root;
  }

  /**
   * rootView must be the NestedScrollView of this layout. Children are searched below it, and the
   * final cast throws ClassCastException if the root has another type.
   */
  @NonNull
  public static DetailScrollBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path below, while a full
    // run returns from inside the block. The code after the block is therefore reached only on a
    // missing view.
    missingId: {
      // Lookup order fixes which id is reported when several are missing. With both check boxes
      // present but seek_bar_3 and seek_bar_7 absent, the message names seek_bar_3.
      id = R.id.first_smooth_check_box;
      SmoothCheckBox firstCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (firstCheckBox == null) {
        break missingId;
      }

      id = R.id.second_smooth_check_box;
      SmoothCheckBox secondCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (secondCheckBox == null) {
        break missingId;
      }

      // The twelve seek bars each have their own id, seek_bar_1 through seek_bar_12, and all
      // twelve must be present.
      id = R.id.seek_bar_1;
      DetailSeekBar detailSeekBar1 = ViewBindings.findChildViewById(rootView, id);
      if (detailSeekBar1 == null) {
        break missingId;
      }

      id = R.id.seek_bar_2;
      DetailSeekBar detailSeekBar2 = ViewBindings.findChildViewById(rootView, id);
      if (detailSeekBar2 == null) {
        break missingId;
      }

      id = R.id.seek_bar_3;
      DetailSeekBar detailSeekBar3 = ViewBindings.findChildViewById(rootView, id);
      if (detailSeekBar3 == null) {
        break missingId;
      }

      id = R.id.seek_bar_4;
      DetailSeekBar detailSeekBar4 = ViewBindings.findChildViewById(rootView, id);
      if (detailSeekBar4 == null) {
        break missingId;
      }

      id = R.id.seek_bar_5;
      DetailSeekBar detailSeekBar5 = ViewBindings.findChildViewById(rootView, id);
      if (detailSeekBar5 == null) {
        break missingId;
      }

      id = R.id.seek_bar_6;
      DetailSeekBar detailSeekBar6 = ViewBindings.findChildViewById(rootView, id);
      if (detailSeekBar6 == null) {
        break missingId;
      }

      id = R.id.seek_bar_7;
      DetailSeekBar detailSeekBar7 = ViewBindings.findChildViewById(rootView, id);
      if (detailSeekBar7 == null) {
        break missingId;
      }

      id = R.id.seek_bar_8;
      DetailSeekBar detailSeekBar8 = ViewBindings.findChildViewById(rootView, id);
      if (detailSeekBar8 == null) {
        break missingId;
      }

      id = R.id.seek_bar_9;
      DetailSeekBar detailSeekBar9 = ViewBindings.findChildViewById(rootView, id);
      if (detailSeekBar9 == null) {
        break missingId;
      }

      id = R.id.seek_bar_10;
      DetailSeekBar detailSeekBar10 = ViewBindings.findChildViewById(rootView, id);
      if (detailSeekBar10 == null) {
        break missingId;
      }

      id = R.id.seek_bar_11;
      DetailSeekBar detailSeekBar11 = ViewBindings.findChildViewById(rootView, id);
      if (detailSeekBar11 == null) {
        break missingId;
      }

      id = R.id.seek_bar_12;
      DetailSeekBar detailSeekBar12 = ViewBindings.findChildViewById(rootView, id);
      if (detailSeekBar12 == null) {
        break missingId;
      }

      // Searched by id like the other children, since findChildViewById looks only below rootView
      // and skips the root itself.
      id = R.id.detail_layout;
      LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.title_text;
      AccentTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.value_text;
      AccentTextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter list. Swapping two seek bars of
      // the same type would still compile but bind the wrong views.
      return new DetailScrollBinding((NestedScrollView) rootView, firstCheckBox, secondCheckBox,
          detailSeekBar1, detailSeekBar2, detailSeekBar3, detailSeekBar4, detailSeekBar5,
          detailSeekBar6, detailSeekBar7, detailSeekBar8, detailSeekBar9, detailSeekBar10,
          detailSeekBar11, detailSeekBar12, layout, titleText, valueText);
    }
    // getResourceName turns the int id into its full package:type/entry name, so the exception
    // message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
