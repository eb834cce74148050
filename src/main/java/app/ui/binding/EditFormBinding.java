/*
 * Binds an existing view tree for the edit form layout: a LinearLayout root holding a check box,
 * two edit texts, a toolbar and three text views. No inflate method is offered, so callers must
 * inflate the layout some other way and pass the result to bind. bind resolves the seven children
 * in a fixed order and throws as soon as one is missing. A constructed instance therefore carries
 * only non-null references.
 */
package app.ui.binding;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeCheckBox;
import io.legado.app.lib.theme.view.ThemeEditText;
import io.legado.app.ui.widget.text.AccentTextView;

/**
 * Binds to the Edit text form layout.
 */
public final class EditFormBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ThemeCheckBox checkBox;

  @NonNull
  public final ThemeEditText editFirst;

  @NonNull
  public final ThemeEditText editSecond;

  @NonNull
  public final Toolbar toolBar;

  @NonNull
  public final AccentTextView tvCancel;

  @NonNull
  public final TextView tvManage;

  @NonNull
  public final AccentTextView tvOk;

  /**
   * Private, with arguments in field order; bind looks the views up in a slightly different order.
   */
  private EditFormBinding(@NonNull LinearLayout rootView, @NonNull ThemeCheckBox checkBox,
      @NonNull ThemeEditText editFirst, @NonNull ThemeEditText editSecond,
      @NonNull Toolbar toolBar, @NonNull AccentTextView tvCancel,
      @NonNull TextView tvManage, @NonNull AccentTextView tvOk) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.editFirst = editFirst;
    this.editSecond = editSecond;
    this.toolBar = toolBar;
    this.tvCancel = tvCancel;
    this.tvManage = tvManage;
    this.tvOk = tvOk;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Entry point for this class, since it has no inflate method. rootView must already contain the
   * whole layout.
   */
  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static EditFormBinding bind(@NonNull View rootView) {
    int id;
    // A missing child breaks out of this block, and id at that moment identifies the view that was
    // not found.
    missingId : {
      id = R.id.check_box;
      ThemeCheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.edit_first;
      ThemeEditText editFirst = ViewBindings.findChildViewById(rootView, id);
      if (editFirst == null) {
        break missingId;
      }

      id = R.id.edit_second;
      ThemeEditText editSecond = ViewBindings.findChildViewById(rootView, id);
      if (editSecond == null) {
        break missingId;
      }

      id = R.id.tool_bar;
      Toolbar toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      // tv_manage is looked up before tv_edit_cancel, unlike the constructor order. For example,
      // if both are absent, the exception names tv_manage.
      id = R.id.tv_manage;
      TextView tvManage = ViewBindings.findChildViewById(rootView, id);
      if (tvManage == null) {
        break missingId;
      }

      // tvCancel is read from tv_edit_cancel, whereas the radio list binding uses tv_cancel for a
      // field of the same name.
      id = R.id.tv_edit_cancel;
      AccentTextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tv_ok;
      AccentTextView tvOk = ViewBindings.findChildViewById(rootView, id);
      if (tvOk == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws.
      return new EditFormBinding((LinearLayout) rootView, checkBox, editFirst, editSecond,
          toolBar, tvCancel, tvManage, tvOk);
    }
    // getResourceName turns the numeric id into its full resource name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
