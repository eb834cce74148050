/*
 * Exposes five DetailSeekBar views inside a NestedScrollView root. There is no inflate method:
 * bind takes a root inflated elsewhere, looks up the bars from first to fifth, and builds the
 * binding only if all five are found.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.DetailSeekBar;

public final class SeekBarsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final DetailSeekBar fifthSeekBar;

  @NonNull
  public final DetailSeekBar firstSeekBar;

  @NonNull
  public final DetailSeekBar fourthSeekBar;

  @NonNull
  public final DetailSeekBar secondSeekBar;

  @NonNull
  public final DetailSeekBar thirdSeekBar;

  /**
   * Parameters run first to fifth, matching bind's lookups, while the fields are declared in a
   * different order.
   */
  private SeekBarsBinding(@NonNull NestedScrollView rootView,
      @NonNull DetailSeekBar firstSeekBar, @NonNull DetailSeekBar secondSeekBar,
      @NonNull DetailSeekBar thirdSeekBar, @NonNull DetailSeekBar fourthSeekBar,
      @NonNull DetailSeekBar fifthSeekBar) {
    this.rootView = rootView;
    this.fifthSeekBar = fifthSeekBar;
    this.firstSeekBar = firstSeekBar;
    this.fourthSeekBar = fourthSeekBar;
    this.secondSeekBar = secondSeekBar;
    this.thirdSeekBar = thirdSeekBar;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SeekBarsBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first one missing is reported.
    int id;
    // If the third and fifth bars are both missing, the break happens at thirdSeekBar, so only
    // that id is named.
    missingId: {
      id = R.id.firstSeekBar;
      DetailSeekBar firstSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (firstSeekBar == null) {
        break missingId;
      }

      id = R.id.secondSeekBar;
      DetailSeekBar secondSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (secondSeekBar == null) {
        break missingId;
      }

      id = R.id.thirdSeekBar;
      DetailSeekBar thirdSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (thirdSeekBar == null) {
        break missingId;
      }

      id = R.id.fourthSeekBar;
      DetailSeekBar fourthSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (fourthSeekBar == null) {
        break missingId;
      }

      id = R.id.fifthSeekBar;
      DetailSeekBar fifthSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (fifthSeekBar == null) {
        break missingId;
      }

      // The root must be a NestedScrollView; another type fails this cast with ClassCastException
      // after all five lookups succeed.
      return new SeekBarsBinding((NestedScrollView) rootView, firstSeekBar, secondSeekBar,
          thirdSeekBar, fourthSeekBar, fifthSeekBar);
    }
    // The absent id is reported by its full resource name inside a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
