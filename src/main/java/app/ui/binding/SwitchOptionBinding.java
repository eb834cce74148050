/*
 * Binds a ConstraintLayout option row: two image views, a themed radio button, a themed switch and
 * a text label. inflate builds the switch_option layout and calls bind. bind checks icon,
 * optionSecondIcon, radioButton, switchView and optionLabel in turn and constructs the instance
 * only after all five are found, so every field is non-null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeRadioButton;
import io.legado.app.lib.theme.view.ThemeSwitch;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class SwitchOptionBinding implements ViewBinding {
	private final ConstraintLayout root;

	public final AppCompatImageView firstIcon;

	public final AppCompatImageView secondIcon;

	public final ThemeRadioButton radioButton;

	/**
	 * Named switchView because switch is a Java keyword and cannot be a field name.
	 */
	public final ThemeSwitch switchView;

	public final TextView label;

	private SwitchOptionBinding (ConstraintLayout rootView,AppCompatImageView firstIcon,AppCompatImageView secondIcon,ThemeRadioButton radioButton,ThemeSwitch switchView,TextView label) {
		root = rootView;
		this.firstIcon = firstIcon;
		this.secondIcon = secondIcon;
		this.radioButton = radioButton;
		this.switchView = switchView;
		this.label = label;
	}

	@Override
	public ConstraintLayout getRoot () {
		return root;
	}

	public static SwitchOptionBinding bind (View view) {
		// Both a radio button and a switch are required, so a layout that provides only one of
		// them fails here with the other's id in the message. The icon id is the same generic one
		// other bindings here use.
		int viewId =R.id.icon;

		AppCompatImageView localFirstIcon = ViewBindings. findChildViewById (view,viewId);

		if (localFirstIcon != null) {
			viewId =R.id.optionSecondIcon;

			AppCompatImageView localSecondIcon = ViewBindings. findChildViewById (view,viewId);

			if (localSecondIcon != null) {
				viewId =R.id.radioButton;

				ThemeRadioButton localRadioButton = ViewBindings. findChildViewById (view,viewId);

				if (localRadioButton != null) {
					viewId =R.id.switchView;

					ThemeSwitch localSwitchView = ViewBindings. findChildViewById (view,viewId);

					if (localSwitchView != null) {
						viewId =R.id.optionLabel;

						TextView localLabel = ViewBindings. findChildViewById (view,viewId);

						if (localLabel != null)
							return new SwitchOptionBinding ((ConstraintLayout)view,localFirstIcon,localSecondIcon,localRadioButton,localSwitchView,localLabel);
					}
				}
			}
		}

		// viewId holds the id of the first required view that was not found
		throw new NullPointerException ("Missing required view with ID: ".concat ( view. getResources () .getResourceName (viewId) ));
	}

	public static SwitchOptionBinding inflate (LayoutInflater inflater,ViewGroup parentView,boolean attachToParent) {
		// parentView is given to inflate for layout params but attachment is done by addView, so
		// the returned binding always wraps the row root.
		View view =inflater.inflate (R.layout.switch_option,parentView,false);

		if (attachToParent)
			parentView. addView (view);

		return bind (view);
	}
}
