/*
 * Ties together a tab layout, a title bar and a view pager under a LinearLayout root. The inflate
 * overloads build the tab_pager layout and pass it to bind. bind checks tabLayout, titleBar and
 * viewPager in that order and constructs the binding only when all three exist.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.legado.app.R;
import io.legado.app.ui.widget.TitleBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TabPagerBinding implements ViewBinding {
	private final LinearLayout root;

	/**
	 * A Material TabLayout, which the caller can link to viewPager; this class does not connect
	 * them itself.
	 */
	public final TabLayout tabLayout;

	public final TitleBar titleBar;

	public final ViewPager viewPager;

	private TabPagerBinding (LinearLayout rootView,TabLayout tabLayout,TitleBar titleBar,ViewPager viewPager) {
		root = rootView;
		this.tabLayout = tabLayout;
		this.titleBar = titleBar;
		this.viewPager = viewPager;
	}

	@Override
	public LinearLayout getRoot () {
		return root;
	}

	public static TabPagerBinding bind (View view) {
		// If the tab layout is missing, the message names tabLayout even when the other two are
		// also missing, since later lookups are skipped.
		int viewId =R.id.tabLayout;

		TabLayout localTabLayout = ViewBindings. findChildViewById (view,viewId);

		if (localTabLayout != null) {
			viewId =R.id.titleBar;

			TitleBar localTitleBar = ViewBindings. findChildViewById (view,viewId);

			if (localTitleBar != null) {
				viewId =R.id.viewPager;

				ViewPager localViewPager = ViewBindings. findChildViewById (view,viewId);

				if (localViewPager != null)
					return new TabPagerBinding ((LinearLayout)view,localTabLayout,localTitleBar,localViewPager);
			}
		}

		// viewId holds the id of the first required view that was not found
		throw new NullPointerException ("Missing required view with ID: ".concat ( view. getResources () .getResourceName (viewId) ));
	}

	/**
	 * No parent is given, so the root has no parent-derived layout params until it is attached
	 * elsewhere.
	 */
	public static TabPagerBinding inflate (LayoutInflater inflater) {
		return inflate (inflater,null,false);
	}

	public static TabPagerBinding inflate (LayoutInflater inflater,ViewGroup parentView,boolean attachToParent) {
		View view =inflater.inflate (R.layout.tab_pager,parentView,false);

		if (attachToParent)
			parentView. addView (view);

		return bind (view);
	}
}
