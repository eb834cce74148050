/*
 * Wraps a LinearLayout root holding a themed check box and a text label, found by the ids checkBox
 * and textLabel. inflate builds the check_box_label layout and delegates to bind, which calls the
 * private constructor only after both lookups succeed.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CheckBoxLabelBinding implements ViewBinding {
	private final LinearLayout root;

	public final ThemeCheckBox checkBox;

	public final TextView label;

	private CheckBoxLabelBinding (LinearLayout rootView,ThemeCheckBox checkBox,TextView label) {
		root = rootView;
		this.checkBox = checkBox;
		this.label = label;
	}

	@Override
	public LinearLayout getRoot () {
		return root;
	}

	/**
	 * The check box is looked up first, so if both views are absent the exception names checkBox,
	 * not textLabel.
	 */
	public static CheckBoxLabelBinding bind (View view) {
		int viewId =R.id.checkBox;

		ThemeCheckBox localCheckBox = ViewBindings. findChildViewById (view,viewId);

		if (localCheckBox != null) {
			viewId =R.id.textLabel;

			TextView localLabel = ViewBindings. findChildViewById (view,viewId);

			if (localLabel != null)
				return new CheckBoxLabelBinding ((LinearLayout)view,localCheckBox,localLabel);
		}

		// viewId holds the id of the first required view that was not found
		throw new NullPointerException ("Missing required view with ID: ".concat ( view. getResources () .getResourceName (viewId) ));
	}

	public static CheckBoxLabelBinding inflate (LayoutInflater inflater,ViewGroup parentView,boolean attachToParent) {
		// parentView may be null only when attachToParent is false. It is passed here so the root
		// receives layout params from it.
		View view =inflater.inflate (R.layout.check_box_label,parentView,false);

		if (attachToParent)
			parentView. addView (view);

		return bind (view);
	}
}
