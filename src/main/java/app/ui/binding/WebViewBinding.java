/*
 * Holds a ConstraintLayout screen's refresh progress bar, title bar and web view. Only bind is
 * offered: it looks up refreshProgressBar, titleBar and webView in turn on a view inflated
 * elsewhere. It builds the instance when all three are found.
 */
package app.ui.binding;

import android.view.View;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.legado.app.R;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.anima.RefreshProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class WebViewBinding implements ViewBinding {
	private final ConstraintLayout root;

	public final RefreshProgressBar progressBar;

	public final TitleBar titleBar;

	/**
	 * Platform WebView; this binding only holds the reference and configures nothing.
	 */
	public final WebView webView;

	private WebViewBinding (ConstraintLayout rootView,RefreshProgressBar progressBar,TitleBar titleBar,WebView webView) {
		root = rootView;
		this.progressBar = progressBar;
		this.titleBar = titleBar;
		this.webView = webView;
	}

	@Override
	public ConstraintLayout getRoot () {
		return root;
	}

	public static WebViewBinding bind (View view) {
		// The progress bar is checked first, so its id is reported whenever it is absent,
		// regardless of the other two. The root must be a ConstraintLayout.
		int viewId =R.id.refreshProgressBar;

		RefreshProgressBar localProgressBar = ViewBindings. findChildViewById (view,viewId);

		if (localProgressBar != null) {
			viewId =R.id.titleBar;

			TitleBar localTitleBar = ViewBindings. findChildViewById (view,viewId);

			if (localTitleBar != null) {
				viewId =R.id.webView;

				WebView localWebView = ViewBindings. findChildViewById (view,viewId);

				if (localWebView != null)
					return new WebViewBinding ((ConstraintLayout)view,localProgressBar,localTitleBar,localWebView);
			}
		}

		// viewId holds the id of the first required view that was not found
		throw new NullPointerException ("Missing required view with ID: ".concat ( view. getResources () .getResourceName (viewId) ));
	}
}
