package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import io.legado.app.R;
import io.legado.app.ui.widget.code.CodeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * There is no inflate method here, so callers must pass an existing tree whose root is a
 * LinearLayout.
 */
public final class CodeViewBinding implements ViewBinding {
	private final LinearLayout root;

	public final CodeView codeView;

	public final Toolbar toolbar;

	private CodeViewBinding (LinearLayout rootView,CodeView codeView,Toolbar toolbar) {
		root = rootView;
		this.codeView = codeView;
		this.toolbar = toolbar;
	}

	@Override
	public LinearLayout getRoot () {
		return root;
	}

	/**
	 * Looks up the code view, then the toolbar. A null from ViewBindings.findChildViewById for either one ends in the
	 * exception naming that id.
	 */
	public static CodeViewBinding bind (View view) {
		int viewId =R.id.codeView;

		CodeView localCodeView = ViewBindings. findChildViewById (view,viewId);

		if (localCodeView != null) {
			viewId =R.id.toolbar;

			Toolbar localToolbar = ViewBindings. findChildViewById (view,viewId);

			if (localToolbar != null)
				return new CodeViewBinding ((LinearLayout)view,localCodeView,localToolbar);
		}

		// viewId holds the id of the first required view that was not found
		throw new NullPointerException ("Missing required view with ID: ".concat ( view. getResources () .getResourceName (viewId) ));
	}
}
