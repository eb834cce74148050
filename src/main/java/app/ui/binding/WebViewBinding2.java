/*
 * Binds the web_view layout, whose root is a FrameLayout holding another frame layout, a
 * constraint layout, a refresh progress bar, a title bar and a web view. The inflate overloads
 * create and optionally attach the tree and then call bind. bind finds each of the five children
 * by id in order and throws on the first missing one. The root is kept separate from the child
 * field frameLayout, even though both are FrameLayouts.
 */
package app.ui.binding;

import android.annotation.SuppressLint;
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

/**
 * Binds to the WebView layout.
 */
public final class WebViewBinding2 implements ViewBinding {
  /**
   * This is the layout root, distinct from the frameLayout child below.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final ConstraintLayout llView;

  @NonNull
  public final RefreshProgressBar progressBar;

  @NonNull
  public final TitleBar titleBar;

  @NonNull
  public final VisibleWebView webView;

  /**
   * Private; the arguments come from bind's successful lookups.
   */
  private WebViewBinding2(@NonNull FrameLayout rootView, @NonNull FrameLayout frameLayout,
      @NonNull ConstraintLayout llView, @NonNull RefreshProgressBar progressBar,
      @NonNull TitleBar titleBar, @NonNull VisibleWebView webView) {
    this.rootView = rootView;
    this.frameLayout = frameLayout;
    this.llView = llView;
    this.progressBar = progressBar;
    this.titleBar = titleBar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebViewBinding2 inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the view unattached.
    return inflate(inflater, null, false);
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static WebViewBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup target, boolean attachToTarget) {
    // Attachment is left out of the inflate call and done below. attachToTarget with a null target
    // makes addView throw.
    View root = inflater.inflate(R.layout.web_view, target, /* attachToRoot= */ false);
    if (attachToTarget) {
      target.addView(root);
    }
    return bind(root);
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static WebViewBinding2 bind(@NonNull View rootView) {
    int id;
    // Each null lookup exits this block with id set to the view that was not found.
    missingId : {
      // findChildViewById searches inside rootView, so frame_layout must be a descendant; the root
      // itself does not satisfy this lookup.
      id = R.id.frame_layout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.ll_view;
      ConstraintLayout llView = ViewBindings.findChildViewById(rootView, id);
      if (llView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      RefreshProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.title_bar;
      TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.web_view;
      // The view with id web_view must be a VisibleWebView for this typed reference to hold.
      VisibleWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Reached only when all five children exist. The root must be a FrameLayout for the cast.
      return new WebViewBinding2((FrameLayout) rootView, frameLayout, llView, progressBar,
          titleBar, webView);
    }
    // For example, a tree without progress_bar passes the first two lookups, then id stays at
    // R.id.progress_bar and the exception names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
