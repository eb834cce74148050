/*
 * Binds the book_info layout's children to typed fields: a badge, a cover frame with background
 * and image, state and corner icons, a loading spinner, five text views and a divider. Only the
 * three-argument inflate is offered; it creates the tree and passes the root to bind. bind
 * resolves thirteen ids in order and hands them to the private constructor. The root serves twice,
 * as rootView and as content, so those two fields point at one ConstraintLayout. A missing id
 * stops bind with an exception naming that id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.anima.RotateLoading;
import io.legado.app.ui.widget.image.CoverImageView;
import io.legado.app.ui.widget.text.BadgeView;

public final class BookInfoBinding4 implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BadgeView badge;

  /**
   * This is the same object as rootView. bind fills it by casting the root rather than by looking
   * up an id, so the layout needs no separate id for it.
   */
  @NonNull
  public final ConstraintLayout content;

  @NonNull
  public final FrameLayout coverLayout;

  @NonNull
  public final AppCompatImageView coverBackground;

  @NonNull
  public final CoverImageView coverImage;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView authorText;

  @NonNull
  public final TextView latestText;

  @NonNull
  public final TextView kindText;

  @NonNull
  public final View divider;

  @NonNull
  public final AppCompatImageView stateIcon;

  @NonNull
  public final AppCompatImageView cornerIcon;

  @NonNull
  public final TextView introText;

  @NonNull
  public final RotateLoading loading;

  /**
   * Parameter order (icons and the loading view before the text views) differs from the field
   * order and must match the argument list in bind.
   */
  private BookInfoBinding4(@NonNull ConstraintLayout rootView, @NonNull BadgeView badge,
      @NonNull ConstraintLayout content, @NonNull FrameLayout coverLayout,
      @NonNull AppCompatImageView coverBackground, @NonNull CoverImageView coverImage,
      @NonNull AppCompatImageView stateIcon, @NonNull AppCompatImageView cornerIcon,
      @NonNull RotateLoading loading, @NonNull TextView nameText, @NonNull TextView authorText,
      @NonNull TextView latestText, @NonNull TextView kindText, @NonNull TextView introText,
      @NonNull View divider) {
    this.rootView = rootView;
    this.badge = badge;
    this.content = content;
    this.coverLayout = coverLayout;
    this.coverBackground = coverBackground;
    this.coverImage = coverImage;
    this.nameText = nameText;
    this.authorText = authorText;
    this.latestText = latestText;
    this.kindText = kindText;
    this.divider = divider;
    this.stateIcon = stateIcon;
    this.cornerIcon = cornerIcon;
    this.introText = introText;
    this.loading = loading;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookInfoBinding4 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the inflated root, not the parent, while the
    // parent still supplies LayoutParams. attachToParent true needs a non-null parent, since
    // addView is called on it.
    View root = inflater.inflate(R.layout.book_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookInfoBinding4 bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first one missing is reported.
    int id;
    // Lookups run badge, cover views, icons, loading, texts, divider. If both stateIcon and
    // introText are missing, the break happens at stateIcon, so the exception names stateIcon
    // only.
    missingId: {
      id = R.id.badge;
      BadgeView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      // The cast runs after badge is found but before the remaining lookups, so a root of the
      // wrong type throws ClassCastException here, even if later ids are also missing.
      ConstraintLayout content = (ConstraintLayout) rootView;

      id = R.id.coverLayout;
      FrameLayout coverLayout = ViewBindings.findChildViewById(rootView, id);
      if (coverLayout == null) {
        break missingId;
      }

      id = R.id.coverBackground;
      AppCompatImageView coverBackground = ViewBindings.findChildViewById(rootView, id);
      if (coverBackground == null) {
        break missingId;
      }

      id = R.id.coverImage;
      CoverImageView coverImage = ViewBindings.findChildViewById(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      id = R.id.stateIcon;
      AppCompatImageView stateIcon = ViewBindings.findChildViewById(rootView, id);
      if (stateIcon == null) {
        break missingId;
      }

      id = R.id.cornerIcon;
      AppCompatImageView cornerIcon = ViewBindings.findChildViewById(rootView, id);
      if (cornerIcon == null) {
        break missingId;
      }

      id = R.id.loading;
      RotateLoading loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.authorText;
      TextView authorText = ViewBindings.findChildViewById(rootView, id);
      if (authorText == null) {
        break missingId;
      }

      id = R.id.latestText;
      TextView latestText = ViewBindings.findChildViewById(rootView, id);
      if (latestText == null) {
        break missingId;
      }

      id = R.id.kindText;
      TextView kindText = ViewBindings.findChildViewById(rootView, id);
      if (kindText == null) {
        break missingId;
      }

      id = R.id.introText;
      TextView introText = ViewBindings.findChildViewById(rootView, id);
      if (introText == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // The root is cast a second time for rootView. Passing it both as rootView and as content
      // makes getRoot() and content return the same view.
      return new BookInfoBinding4((ConstraintLayout) rootView, badge, content, coverLayout,
          coverBackground, coverImage, stateIcon, cornerIcon, loading, nameText, authorText,
          latestText, kindText, introText, divider);
    }
    // The failure is reported as a NullPointerException whose message carries the full resource
    // name of the last id tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
