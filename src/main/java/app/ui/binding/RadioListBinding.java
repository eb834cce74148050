/*
 * Binds an already inflated radio list layout: a ConstraintLayout root with a content container,
 * two radio options inside a radio group, a fast-scroll recycler view, a toolbar and three text
 * views. There is no inflate method, so bind is the only way in. bind resolves all nine children
 * in field order and throws on the first missing one. A binding object thus guarantees that every
 * public field refers to a live view.
 */
package app.ui.binding;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeRadioNoButton;
import io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView;
import io.legado.app.ui.widget.text.AccentTextView;

/**
 * Binds to the Radio List Layout.
 */
public final class RadioListBinding implements ViewBinding {

  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final ThemeRadioNoButton radioOne;

  @NonNull
  public final ThemeRadioNoButton radioTwo;

  @NonNull
  public final FastScrollRecyclerView recyclerView;

  @NonNull
  public final RadioGroup rgGroup;

  @NonNull
  public final Toolbar toolBar;

  @NonNull
  public final AccentTextView tvCancel;

  @NonNull
  public final TextView tvManage;

  @NonNull
  public final AccentTextView tvOk;

  /**
   * Private; every argument has already been null-checked by bind.
   */
  private RadioListBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout llContent,
      @NonNull ThemeRadioNoButton radioOne, @NonNull ThemeRadioNoButton radioTwo,
      @NonNull FastScrollRecyclerView recyclerView, @NonNull RadioGroup rgGroup,
      @NonNull Toolbar toolBar, @NonNull AccentTextView tvCancel, @NonNull TextView tvManage,
      @NonNull AccentTextView tvOk) {
    this.rootView = rootView;
    this.llContent = llContent;
    this.radioOne = radioOne;
    this.radioTwo = radioTwo;
    this.recyclerView = recyclerView;
    this.rgGroup = rgGroup;
    this.toolBar = toolBar;
    this.tvCancel = tvCancel;
    this.tvManage = tvManage;
    this.tvOk = tvOk;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * rootView must be the inflated root of the radio list layout. Passing any other view either
   * throws on a missing id or fails the cast.
   */
  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static RadioListBinding bind(@NonNull View rootView) {
    int id;
    // Control leaves this block early on any null lookup, with id naming the child that was not
    // found.
    missingId : {
      id = R.id.ll_content;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      // radioOne and radioTwo are looked up independently of rg_group, so they must carry their
      // own ids in the layout.
      id = R.id.radio_one;
      ThemeRadioNoButton radioOne = ViewBindings.findChildViewById(rootView, id);
      if (radioOne == null) {
        break missingId;
      }

      id = R.id.radio_two;
      ThemeRadioNoButton radioTwo = ViewBindings.findChildViewById(rootView, id);
      if (radioTwo == null) {
        break missingId;
      }

      // Typed as FastScrollRecyclerView, so the view with this id must be of that class for the
      // assignment to hold.
      id = R.id.recycler_view;
      FastScrollRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.rg_group;
      RadioGroup rgGroup = ViewBindings.findChildViewById(rootView, id);
      if (rgGroup == null) {
        break missingId;
      }

      id = R.id.tool_bar;
      Toolbar toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      // Here the cancel text is read from tv_cancel, not tv_edit_cancel.
      id = R.id.tv_cancel;
      AccentTextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tv_manage;
      TextView tvManage = ViewBindings.findChildViewById(rootView, id);
      if (tvManage == null) {
        break missingId;
      }

      id = R.id.tv_ok;
      AccentTextView tvOk = ViewBindings.findChildViewById(rootView, id);
      if (tvOk == null) {
        break missingId;
      }

      // Reached only when all nine views exist. The root is cast to ConstraintLayout.
      return new RadioListBinding((ConstraintLayout) rootView, llContent, radioOne, radioTwo,
          recyclerView, rgGroup, toolBar, tvCancel, tvManage, tvOk);
    }
    // For example, if only rg_group is missing, the first four lookups succeed, id ends at
    // R.id.rg_group, and the exception names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
