/*
 * Wraps the book_info layout so callers reach its child views through typed final fields instead
 * of repeated id lookups. inflate builds the view tree from the layout resource, optionally adds
 * it to a parent, and hands the root to bind. bind looks up each required child by id in a fixed
 * order, then either builds the binding or throws, naming the first id it could not find. An
 * instance holds nothing beyond these view references, all set once in the constructor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.text.AccentBgTextView;

/**
 * Implementing ViewBinding lets generic code take any binding and call getRoot to get the
 * top-level view.
 */
public final class BookInfoBinding3 implements ViewBinding {
  /**
   * Top-level view of the layout. bind casts the passed view to ConstraintLayout, so a root of
   * another type fails with ClassCastException before any instance exists.
   */
  private final ConstraintLayout root;

  public final LinearLayout headerRow;

  public final AppCompatImageView shareIcon;

  public final AppCompatImageView editIcon;

  public final AppCompatImageView deleteIcon;

  public final AppCompatImageView refreshIcon;

  public final LinearLayout tagRow;

  public final LinearLayout authorRow;

  public final LinearLayout chapterRow;

  public final LinearLayout sourceRow;

  public final LinearLayout actionRow;

  public final TitleBar titleBar;

  public final ConstraintLayout contentLayout;

  public final TextView nameText;

  public final TextView authorText;

  public final TextView introText;

  public final TextView tagText;

  public final TextView chapterText;

  public final TextView sourceText;

  public final TextView sizeText;

  public final TextView timeText;

  public final AccentBgTextView highlightText;

  public final View divider;

  /**
   * Holds the same object as root, because bind passes the cast rootView for both. It is a public
   * handle on the view that getRoot also returns.
   */
  public final ConstraintLayout rootLayout;

  /**
   * Private, so instances come only from bind, which has checked every child view argument for
   * null first.
   */
  private BookInfoBinding3(ConstraintLayout root, LinearLayout headerRow,
      AppCompatImageView shareIcon, AppCompatImageView editIcon, AppCompatImageView deleteIcon,
      AppCompatImageView refreshIcon, LinearLayout tagRow, LinearLayout authorRow,
      LinearLayout chapterRow, LinearLayout sourceRow, LinearLayout actionRow, TitleBar titleBar,
      ConstraintLayout contentLayout, TextView nameText, TextView authorText, TextView introText,
      TextView tagText, TextView chapterText, TextView sourceText, TextView sizeText,
      TextView timeText, AccentBgTextView highlightText, View divider,
      ConstraintLayout rootLayout) {
    this.root = root;
    this.headerRow = headerRow;
    this.shareIcon = shareIcon;
    this.editIcon = editIcon;
    this.deleteIcon = deleteIcon;
    this.refreshIcon = refreshIcon;
    this.tagRow = tagRow;
    this.authorRow = authorRow;
    this.chapterRow = chapterRow;
    this.sourceRow = sourceRow;
    this.actionRow = actionRow;
    this.titleBar = titleBar;
    this.contentLayout = contentLayout;
    this.nameText = nameText;
    this.authorText = authorText;
    this.introText = introText;
    this.tagText = tagText;
    this.chapterText = chapterText;
    this.sourceText = sourceText;
    this.sizeText = sizeText;
    this.timeText = timeText;
    this.highlightText = highlightText;
    this.divider = divider;
    this.rootLayout = rootLayout;
  }

  @Override
  public ConstraintLayout getRoot() {
    return root;
  }

  /**
   * Inflates R.layout.book_info and binds it. The parent goes to the inflater with attachToRoot
   * false, so it only supplies layout parameters and the view is not added yet. When
   * attachToParent is true the view is added afterwards with addView, so parent must then be
   * non-null or a NullPointerException follows.
   */
  public static BookInfoBinding3 inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.book_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds an already inflated view tree. Each required child is looked up with
   * ViewBindings.findChildViewById, which searches under rootView by id and returns null when
   * nothing matches. The first null ends the search.
   */
  public static BookInfoBinding3 bind(View rootView) {
    // A view that is not found breaks out of the block, leaving its id in id.
    int id;
    missingId: {
      id = R.id.header_row;
      LinearLayout headerRow = ViewBindings.findChildViewById(rootView, id);
      if (headerRow == null) {
        break missingId;
      }

      id = R.id.share_icon;
      AppCompatImageView shareIcon = ViewBindings.findChildViewById(rootView, id);
      if (shareIcon == null) {
        break missingId;
      }

      id = R.id.edit_icon;
      AppCompatImageView editIcon = ViewBindings.findChildViewById(rootView, id);
      if (editIcon == null) {
        break missingId;
      }

      id = R.id.delete_icon;
      AppCompatImageView deleteIcon = ViewBindings.findChildViewById(rootView, id);
      if (deleteIcon == null) {
        break missingId;
      }

      id = R.id.refresh_icon;
      AppCompatImageView refreshIcon = ViewBindings.findChildViewById(rootView, id);
      if (refreshIcon == null) {
        break missingId;
      }

      // tagRow is looked up under R.id.row_one, so that is the id the layout must give this row.
      id = R.id.row_one;
      LinearLayout tagRow = ViewBindings.findChildViewById(rootView, id);
      if (tagRow == null) {
        break missingId;
      }

      id = R.id.author_row;
      LinearLayout authorRow = ViewBindings.findChildViewById(rootView, id);
      if (authorRow == null) {
        break missingId;
      }

      id = R.id.chapter_row;
      LinearLayout chapterRow = ViewBindings.findChildViewById(rootView, id);
      if (chapterRow == null) {
        break missingId;
      }

      id = R.id.source_row;
      LinearLayout sourceRow = ViewBindings.findChildViewById(rootView, id);
      if (sourceRow == null) {
        break missingId;
      }

      id = R.id.action_row;
      LinearLayout actionRow = ViewBindings.findChildViewById(rootView, id);
      if (actionRow == null) {
        break missingId;
      }

      id = R.id.title_bar;
      TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.content_layout;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.name_text;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.author_text;
      TextView authorText = ViewBindings.findChildViewById(rootView, id);
      if (authorText == null) {
        break missingId;
      }

      id = R.id.intro_text;
      TextView introText = ViewBindings.findChildViewById(rootView, id);
      if (introText == null) {
        break missingId;
      }

      id = R.id.tag_text;
      TextView tagText = ViewBindings.findChildViewById(rootView, id);
      if (tagText == null) {
        break missingId;
      }

      id = R.id.chapter_text;
      TextView chapterText = ViewBindings.findChildViewById(rootView, id);
      if (chapterText == null) {
        break missingId;
      }

      id = R.id.source_text;
      TextView sourceText = ViewBindings.findChildViewById(rootView, id);
      if (sourceText == null) {
        break missingId;
      }

      id = R.id.size_text;
      TextView sizeText = ViewBindings.findChildViewById(rootView, id);
      if (sizeText == null) {
        break missingId;
      }

      id = R.id.time_text;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.highlight_text;
      AccentBgTextView highlightText = ViewBindings.findChildViewById(rootView, id);
      if (highlightText == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // The root itself is not searched for; it is cast directly, and the same cast object fills
      // both root and rootLayout.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      return new BookInfoBinding3((ConstraintLayout) rootView, headerRow, shareIcon, editIcon,
          deleteIcon, refreshIcon, tagRow, authorRow, chapterRow, sourceRow, actionRow, titleBar,
          contentLayout, nameText, authorText, introText, tagText, chapterText, sourceText, sizeText,
          timeText, highlightText, divider, rootLayout);
    }
    // Reached only through a break, with id holding the first missing view. getResourceName turns
    // the int into its package:type/entry name, so a missing divider gives a name ending in
    // id/divider.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is a NullPointerException carrying that name. A mismatch between this class and
    // the layout therefore shows up on the first bind, not later as a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
