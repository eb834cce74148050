/*
 * Binds the double_text layout, a LinearLayout root with two required text views. The single
 * inflate overload creates the view, optionally attaches it, and delegates to bind. bind finds
 * both children by id and throws a NullPointerException that names the first one missing.
 */
package app.ui.binding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;

public final class DoubleTextBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textViewOne;

  @NonNull
  public final TextView textViewTwo;

  /**
   * Only bind calls this, after both lookups have succeeded.
   */
  private DoubleTextBinding(@NonNull LinearLayout rootView, @NonNull TextView textViewOne,
      @NonNull TextView textViewTwo) {
    this.rootView = rootView;
    this.textViewOne = textViewOne;
    this.textViewTwo = textViewTwo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static DoubleTextBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToRoot) {
    // There is no parent-free overload here, so callers pass null and false themselves when they
    // do not want the view attached.
    View root = inflater.inflate(R.layout.double_text,
            parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static DoubleTextBinding bind(@NonNull View rootView) {
    int id;
    missingId : {
      // textViewOne is read from text_first, and textViewTwo from text_second below.
      id = R.id.text_first;
      TextView textViewOne = ViewBindings.findChildViewById(rootView, id);
      if (textViewOne == null) {
        break missingId;
      }

      id = R.id.text_second;
      TextView textViewTwo = ViewBindings.findChildViewById(rootView, id);
      if (textViewTwo == null) {
        break missingId;
      }

      // Requires a LinearLayout root; any other root type fails the cast.
      return new DoubleTextBinding((LinearLayout) rootView, textViewOne, textViewTwo);
    }
    // If text_first is missing, the second lookup never runs and the message names text_first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
