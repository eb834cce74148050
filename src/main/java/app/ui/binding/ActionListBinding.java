/*
 * Gives typed access to a LinearLayout root holding a recycler view, a select-action bar and a
 * title bar. inflate builds the action_list layout and passes the view to bind. bind resolves each
 * child by id and is the only caller of the private constructor, so every field is non-null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import io.legado.app.R;
import io.legado.app.ui.widget.SelectActionBar;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActionListBinding implements ViewBinding {
	private final LinearLayout root;

	public final SelectActionBar actionBar;

	public final FastScrollRecyclerView recyclerView;

	public final TitleBar titleBar;

	private ActionListBinding (LinearLayout rootView,FastScrollRecyclerView recyclerView,SelectActionBar actionBar,TitleBar titleBar) {
		root = rootView;
		this.recyclerView = recyclerView;
		this.actionBar = actionBar;
		this.titleBar = titleBar;
	}

	@Override
	public LinearLayout getRoot () {
		return root;
	}

	/**
	 * Lookups run in a fixed order and viewId is reassigned before each one, so a null result
	 * leaves the failing id for the exception message. The root is then cast to LinearLayout.
	 */
	public static ActionListBinding bind (View view) {
		int viewId =R.id.recyclerView;

		FastScrollRecyclerView localRecyclerView = ViewBindings. findChildViewById (view,viewId);

		if (localRecyclerView != null) {
			viewId =R.id.selectActionBar;

			SelectActionBar localActionBar = ViewBindings. findChildViewById (view,viewId);

			if (localActionBar != null) {
				viewId =R.id.titleBar;

				TitleBar localTitleBar = ViewBindings. findChildViewById (view,viewId);

				if (localTitleBar != null)
					return new ActionListBinding ((LinearLayout)view,localRecyclerView,localActionBar,localTitleBar);
			}
		}

		// viewId holds the id of the first required view that was not found
		throw new NullPointerException ("Missing required view with ID: ".concat ( view. getResources () .getResourceName (viewId) ));
	}

	public static ActionListBinding inflate (LayoutInflater inflater) {
		return inflate (inflater,null,false);
	}

	public static ActionListBinding inflate (LayoutInflater inflater,ViewGroup parentView,boolean attachToParent) {
		// Inflates with attach false and adds the view itself, so bind always gets the layout
		// root, not the parent. An attachToParent of true with a null parentView fails in addView.
		View view =inflater.inflate (R.layout.action_list,parentView,false);

		if (attachToParent)
			parentView. addView (view);

		return bind (view);
	}
}
