/*
 * Provides typed access to a LinearLayout root holding an inner LinearLayout container, a title
 * bar and a text label. inflate builds the title_text layout and passes it to bind. bind requires
 * titleTextContainer, titleBar and titleTextLabel, in that order, before creating the binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.legado.app.R;
import io.legado.app.ui.widget.TitleBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TitleTextBinding implements ViewBinding {
	private final LinearLayout root;

	/**
	 * An inner LinearLayout distinct from root; getRoot returns the outer view passed to bind.
	 */
	public final LinearLayout container;

	public final TitleBar titleBar;

	public final TextView label;

	private TitleTextBinding (LinearLayout rootView,LinearLayout container,TitleBar titleBar,TextView label) {
		root = rootView;
		this.container = container;
		this.titleBar = titleBar;
		this.label = label;
	}

	@Override
	public LinearLayout getRoot () {
		return root;
	}

	public static TitleTextBinding bind (View view) {
		// viewId moves through the three ids so the thrown message names the first one not found.
		// The root must be a LinearLayout for the cast.
		int viewId =R.id.titleTextContainer;

		LinearLayout localContainer = ViewBindings. findChildViewById (view,viewId);

		if (localContainer != null) {
			viewId =R.id.titleBar;

			TitleBar localTitleBar = ViewBindings. findChildViewById (view,viewId);

			if (localTitleBar != null) {
				viewId =R.id.titleTextLabel;

				TextView localLabel = ViewBindings. findChildViewById (view,viewId);

				if (localLabel != null)
					return new TitleTextBinding ((LinearLayout)view,localContainer,localTitleBar,localLabel);
			}
		}

		// viewId holds the id of the first required view that was not found
		throw new NullPointerException ("Missing required view with ID: ".concat ( view. getResources () .getResourceName (viewId) ));
	}

	public static TitleTextBinding inflate (LayoutInflater inflater) {
		return inflate (inflater,null,false);
	}

	/**
	 * Attaches through addView only when asked, and parentView must be non-null in that case.
	 */
	public static TitleTextBinding inflate (LayoutInflater inflater,ViewGroup parentView,boolean attachToParent) {
		View view =inflater.inflate (R.layout.title_text,parentView,false);

		if (attachToParent)
			parentView. addView (view);

		return bind (view);
	}
}
