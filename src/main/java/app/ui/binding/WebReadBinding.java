/*
 * Binds the web_read layout's views under a FrameLayout root: an inner content FrameLayout, a
 * ConstraintLayout body, a refresh progress bar, a TitleBar and a VisibleWebView. inflate builds
 * the tree and hands its root to bind. bind looks up the five ids in order and throws on the first
 * one absent, so the constructor only ever receives a full set.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.rss.read.VisibleWebView;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.anima.RefreshProgressBar;

public final class WebReadBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout contentLayout;

  @NonNull
  public final ConstraintLayout bodyLayout;

  @NonNull
  public final RefreshProgressBar refreshProgress;

  @NonNull
  public final TitleBar titleBar;

  @NonNull
  public final VisibleWebView webView;

  /**
   * Parameter order matches both bind's lookup order and the field order, so each argument lines
   * up with the field of the same name.
   */
  private WebReadBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout contentLayout,
      @NonNull ConstraintLayout bodyLayout, @NonNull RefreshProgressBar refreshProgress,
      @NonNull TitleBar titleBar, @NonNull VisibleWebView webView) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.bodyLayout = bodyLayout;
    this.refreshProgress = refreshProgress;
    this.titleBar = titleBar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebReadBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root has no parent-built LayoutParams and stays detached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebReadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root for bind. A true attachToParent
    // requires a non-null parent, as addView is called on it.
    View root = inflater.inflate(R.layout.web_read, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebReadBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first one missing is reported.
    int id;
    // Lookups run contentLayout, bodyLayout, refreshProgress, titleBar, webView. If
    // refreshProgress and webView are both missing, the break comes at refreshProgress, so that is
    // the id named.
    missingId: {
      id = R.id.contentLayout;
      FrameLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.bodyLayout;
      ConstraintLayout bodyLayout = ViewBindings.findChildViewById(rootView, id);
      if (bodyLayout == null) {
        break missingId;
      }

      id = R.id.refreshProgress;
      RefreshProgressBar refreshProgress = ViewBindings.findChildViewById(rootView, id);
      if (refreshProgress == null) {
        break missingId;
      }

      id = R.id.titleBar;
      TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.webView;
      VisibleWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException after all five
      // lookups succeed.
      return new WebReadBinding((FrameLayout) rootView, contentLayout, bodyLayout, refreshProgress,
          titleBar, webView);
    }
    // getResourceName gives the full name of the last id tried, which becomes the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
