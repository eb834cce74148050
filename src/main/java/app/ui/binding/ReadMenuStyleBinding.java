/*
 * Exposes a reading menu layout as public final fields: back, more, search and share icons, a
 * cover image, seven numbered icons, nine item layouts and ten text views. bind is the only
 * factory. It runs thirty lookups by id, stopping at the first view that is absent, and uses the
 * root view itself for layoutItem9 rather than a found child. The finished object reports the same
 * LinearLayout through both getRoot and layoutItem9, so work done through either reference affects
 * the whole menu.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import io.legado.app.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ReadMenuStyleBinding implements ViewBinding {
  /**
   * The same object as layoutItem9, because bind passes the one cast root for both constructor
   * parameters.
   */
  private final LinearLayout rootView;

  /**
   * Found by iv_back. The four action icons use underscored ids, while the remaining views use
   * camel-case ids that match their field names.
   */
  public final AppCompatImageView ivBack;

  public final AppCompatImageView ivMore;

  public final AppCompatImageView ivSearch;

  public final AppCompatImageView ivShare;

  /**
   * Typed as plain ImageView, unlike the four action icons. Each lookup casts its result to the
   * declared type, so a layout view that is not an ImageView throws ClassCastException in bind.
   */
  public final ImageView ivCover;

  /**
   * ivIcon1, ivIcon2 and ivIcon6 are declared as ImageView, and ivIcon3, ivIcon4, ivIcon5 and
   * ivIcon7 as AppCompatImageView. Changing either a field type or the layout's view class must
   * keep the layout view assignable to the field.
   */
  public final ImageView ivIcon1;

  public final ImageView ivIcon2;

  public final AppCompatImageView ivIcon3;

  public final AppCompatImageView ivIcon4;

  public final AppCompatImageView ivIcon5;

  public final ImageView ivIcon6;

  public final AppCompatImageView ivIcon7;

  /**
   * layoutItem1 to layoutItem8 are children found by id, but layoutItem9 is the root, so it
   * contains all the others.
   */
  public final LinearLayout layoutItem1;

  public final LinearLayout layoutItem2;

  public final LinearLayout layoutItem3;

  public final LinearLayout layoutItem4;

  public final LinearLayout layoutItem5;

  public final LinearLayout layoutItem6;

  public final LinearLayout layoutItem7;

  public final LinearLayout layoutItem8;

  /**
   * Holds the root, not a child. Hiding it or changing its padding or children therefore changes
   * the whole menu, not a single item row.
   */
  public final LinearLayout layoutItem9;

  public final TextView tvAuthor;

  public final TextView tvCount;

  public final TextView tvDate;

  public final TextView tvNote;

  public final TextView tvSize;

  public final TextView tvSource;

  public final TextView tvStatus;

  public final TextView tvSubtitle;

  public final TextView tvTag;

  public final TextView tvTitle;

  private ReadMenuStyleBinding(@NonNull LinearLayout rootView, @NonNull AppCompatImageView ivBack,
      @NonNull AppCompatImageView ivMore, @NonNull AppCompatImageView ivSearch,
      @NonNull AppCompatImageView ivShare, @NonNull ImageView ivCover, @NonNull ImageView ivIcon1,
      @NonNull ImageView ivIcon2, @NonNull AppCompatImageView ivIcon3,
      @NonNull AppCompatImageView ivIcon4, @NonNull AppCompatImageView ivIcon5,
      @NonNull ImageView ivIcon6, @NonNull AppCompatImageView ivIcon7,
      @NonNull LinearLayout layoutItem1, @NonNull LinearLayout layoutItem2,
      @NonNull LinearLayout layoutItem3, @NonNull LinearLayout layoutItem4,
      @NonNull LinearLayout layoutItem5, @NonNull LinearLayout layoutItem6,
      @NonNull LinearLayout layoutItem7, @NonNull LinearLayout layoutItem8,
      @NonNull LinearLayout layoutItem9, @NonNull TextView tvAuthor, @NonNull TextView tvCount,
      @NonNull TextView tvDate, @NonNull TextView tvNote, @NonNull TextView tvSize,
      @NonNull TextView tvSource, @NonNull TextView tvStatus, @NonNull TextView tvSubtitle,
      @NonNull TextView tvTag, @NonNull TextView tvTitle) {
    // Stores each argument exactly as given. The constructor is private, so bind's null checks are
    // the only thing keeping these fields filled.
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.ivMore = ivMore;
    this.ivSearch = ivSearch;
    this.ivShare = ivShare;
    this.ivCover = ivCover;
    this.ivIcon1 = ivIcon1;
    this.ivIcon2 = ivIcon2;
    this.ivIcon3 = ivIcon3;
    this.ivIcon4 = ivIcon4;
    this.ivIcon5 = ivIcon5;
    this.ivIcon6 = ivIcon6;
    this.ivIcon7 = ivIcon7;
    this.layoutItem1 = layoutItem1;
    this.layoutItem2 = layoutItem2;
    this.layoutItem3 = layoutItem3;
    this.layoutItem4 = layoutItem4;
    this.layoutItem5 = layoutItem5;
    this.layoutItem6 = layoutItem6;
    this.layoutItem7 = layoutItem7;
    this.layoutItem8 = layoutItem8;
    this.layoutItem9 = layoutItem9;
    this.tvAuthor = tvAuthor;
    this.tvCount = tvCount;
    this.tvDate = tvDate;
    this.tvNote = tvNote;
    this.tvSize = tvSize;
    this.tvSource = tvSource;
    this.tvStatus = tvStatus;
    this.tvSubtitle = tvSubtitle;
    this.tvTag = tvTag;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same reference held in layoutItem9.
    return rootView;
  }

  @NonNull
  public static ReadMenuStyleBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup. After a break it therefore still identifies the view whose
    // lookup returned null.
    int id;
    // Breaking out of this labeled block jumps past the return to the throw below. The block
    // completes only by returning a fully built binding.
    missingId: {
      id = R.id.iv_back;
      AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_more;
      AppCompatImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.iv_search;
      AppCompatImageView ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
        break missingId;
      }

      id = R.id.iv_share;
      AppCompatImageView ivShare = ViewBindings.findChildViewById(rootView, id);
      if (ivShare == null) {
        break missingId;
      }

      id = R.id.ivCover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.ivIcon1;
      ImageView ivIcon1 = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon1 == null) {
        break missingId;
      }

      id = R.id.ivIcon2;
      ImageView ivIcon2 = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon2 == null) {
        break missingId;
      }

      id = R.id.ivIcon3;
      AppCompatImageView ivIcon3 = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon3 == null) {
        break missingId;
      }

      id = R.id.ivIcon4;
      AppCompatImageView ivIcon4 = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon4 == null) {
        break missingId;
      }

      id = R.id.ivIcon5;
      AppCompatImageView ivIcon5 = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon5 == null) {
        break missingId;
      }

      id = R.id.ivIcon6;
      ImageView ivIcon6 = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon6 == null) {
        break missingId;
      }

      id = R.id.ivIcon7;
      AppCompatImageView ivIcon7 = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon7 == null) {
        break missingId;
      }

      // Eight item layouts are searched by id. The ninth comes from the root just below and needs
      // no lookup.
      id = R.id.layoutItem1;
      LinearLayout layoutItem1 = ViewBindings.findChildViewById(rootView, id);
      if (layoutItem1 == null) {
        break missingId;
      }

      id = R.id.layoutItem2;
      LinearLayout layoutItem2 = ViewBindings.findChildViewById(rootView, id);
      if (layoutItem2 == null) {
        break missingId;
      }

      id = R.id.layoutItem3;
      LinearLayout layoutItem3 = ViewBindings.findChildViewById(rootView, id);
      if (layoutItem3 == null) {
        break missingId;
      }

      id = R.id.layoutItem4;
      LinearLayout layoutItem4 = ViewBindings.findChildViewById(rootView, id);
      if (layoutItem4 == null) {
        break missingId;
      }

      id = R.id.layoutItem5;
      LinearLayout layoutItem5 = ViewBindings.findChildViewById(rootView, id);
      if (layoutItem5 == null) {
        break missingId;
      }

      id = R.id.layoutItem6;
      LinearLayout layoutItem6 = ViewBindings.findChildViewById(rootView, id);
      if (layoutItem6 == null) {
        break missingId;
      }

      id = R.id.layoutItem7;
      LinearLayout layoutItem7 = ViewBindings.findChildViewById(rootView, id);
      if (layoutItem7 == null) {
        break missingId;
      }

      id = R.id.layoutItem8;
      LinearLayout layoutItem8 = ViewBindings.findChildViewById(rootView, id);
      if (layoutItem8 == null) {
        break missingId;
      }

      // the root view itself is exposed as layoutItem9
      LinearLayout layoutItem9 = (LinearLayout) rootView;

      // The root cast above runs only after the first twenty lookups succeed. A root of the wrong
      // type therefore shows up as ClassCastException only when none of those views is missing;
      // otherwise the NullPointerException below comes first.
      id = R.id.tvAuthor;
      TextView tvAuthor = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthor == null) {
        break missingId;
      }

      id = R.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvNote;
      TextView tvNote = ViewBindings.findChildViewById(rootView, id);
      if (tvNote == null) {
        break missingId;
      }

      id = R.id.tvSize;
      TextView tvSize = ViewBindings.findChildViewById(rootView, id);
      if (tvSize == null) {
        break missingId;
      }

      id = R.id.tvSource;
      TextView tvSource = ViewBindings.findChildViewById(rootView, id);
      if (tvSource == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTag;
      TextView tvTag = ViewBindings.findChildViewById(rootView, id);
      if (tvTag == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // layoutItem9 fills both the root parameter and the layoutItem9 parameter, so one view is
      // stored twice and getRoot and layoutItem9 return the same object.
      return new ReadMenuStyleBinding(layoutItem9, ivBack, ivMore, ivSearch, ivShare,
          ivCover, ivIcon1, ivIcon2, ivIcon3, ivIcon4, ivIcon5, ivIcon6, ivIcon7, layoutItem1,
          layoutItem2, layoutItem3, layoutItem4, layoutItem5, layoutItem6, layoutItem7, layoutItem8,
          layoutItem9, tvAuthor, tvCount, tvDate, tvNote, tvSize, tvSource, tvStatus, tvSubtitle,
          tvTag, tvTitle);
    }
    // Example: if everything up to tvSubtitle is found but tvTag is not, id holds R.id.tvTag here,
    // tvTitle is never searched, and the message carries tvTag's full resource name.
    String resourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }

}
