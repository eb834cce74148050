/*
 * Binds a LinearLayout root to a single inner LinearLayout with id innerContainer; inflate builds
 * the container layout and returns bind's result.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import io.legado.app.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ContainerBinding implements ViewBinding {
	private final LinearLayout root;

	public final LinearLayout container;

	private ContainerBinding (LinearLayout rootView,LinearLayout container) {
		root = rootView;
		this.container = container;
	}

	@Override
	public LinearLayout getRoot () {
		return root;
	}

	/**
	 * With one required child there is no chain of checks: a null lookup goes straight to the
	 * exception naming innerContainer. The root must itself be a LinearLayout, or the cast throws
	 * ClassCastException.
	 */
	public static ContainerBinding bind (View view) {
		int viewId =R.id.innerContainer;

		LinearLayout localContainer = ViewBindings. findChildViewById (view,viewId);

		if (localContainer != null)
			return new ContainerBinding ((LinearLayout)view,localContainer);

		throw new NullPointerException ("Missing required view with ID: ".concat ( view. getResources () .getResourceName (viewId) ));
	}

	/**
	 * No parent is given, so the view is neither attached nor given parent-derived layout params.
	 */
	public static ContainerBinding inflate (LayoutInflater inflater) {
		return inflate (inflater,null,false);
	}

	public static ContainerBinding inflate (LayoutInflater inflater,ViewGroup parentView,boolean attachToParent) {
		View view =inflater.inflate (R.layout.container,parentView,false);

		if (attachToParent)
			parentView. addView (view);

		return bind (view);
	}
}
