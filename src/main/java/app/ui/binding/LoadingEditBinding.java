/*
 * Holds the views of a ConstraintLayout screen: a themed edit text, a rotating loading indicator
 * and a toolbar. The class has only bind, for a view inflated elsewhere. bind looks up
 * loadingEditInput, rotateLoading and toolbar in that order and builds the instance once all three
 * are present.
 */
package app.ui.binding;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeEditText;
import io.legado.app.ui.widget.anima.RotateLoading;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class LoadingEditBinding implements ViewBinding {
	private final ConstraintLayout root;

	public final ThemeEditText editText;

	public final RotateLoading loadingView;

	public final Toolbar toolbar;

	private LoadingEditBinding (ConstraintLayout rootView,ThemeEditText editText,RotateLoading loadingView,Toolbar toolbar) {
		root = rootView;
		this.editText = editText;
		this.loadingView = loadingView;
		this.toolbar = toolbar;
	}

	@Override
	public ConstraintLayout getRoot () {
		return root;
	}

	public static LoadingEditBinding bind (View view) {
		// Each failed lookup leaves viewId at the id just tried, which the thrown message turns
		// into a resource name. The root must be a ConstraintLayout for the final cast.
		int viewId =R.id.loadingEditInput;

		ThemeEditText localEditText = ViewBindings. findChildViewById (view,viewId);

		if (localEditText != null) {
			viewId =R.id.rotateLoading;

			RotateLoading localLoadingView = ViewBindings. findChildViewById (view,viewId);

			if (localLoadingView != null) {
				viewId =R.id.toolbar;

				Toolbar localToolbar = ViewBindings. findChildViewById (view,viewId);

				if (localToolbar != null)
					return new LoadingEditBinding ((ConstraintLayout)view,localEditText,localLoadingView,localToolbar);
			}
		}

		// viewId holds the id of the first required view that was not found
		throw new NullPointerException ("Missing required view with ID: ".concat ( view. getResources () .getResourceName (viewId) ));
	}
}
