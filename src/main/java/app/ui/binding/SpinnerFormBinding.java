/*
 * Collects a LinearLayout form's views: two themed edit texts, a spinner and two text input
 * layouts. Either inflate overload builds the spinner_form layout and calls bind, and the
 * single-argument overload passes no parent. bind resolves the five ids one after another and
 * constructs the binding only when none is missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeEditText;
import io.legado.app.ui.widget.text.TextInputLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class SpinnerFormBinding implements ViewBinding {
	private final LinearLayout root;

	public final ThemeEditText firstEditText;

	public final ThemeEditText secondEditText;

	public final AppCompatSpinner spinner;

	public final TextInputLayout firstInputLayout;

	public final TextInputLayout secondInputLayout;

	private SpinnerFormBinding (LinearLayout rootView,ThemeEditText firstEditText,ThemeEditText secondEditText,AppCompatSpinner spinner,TextInputLayout firstInputLayout,TextInputLayout secondInputLayout) {
		root = rootView;
		this.firstEditText = firstEditText;
		this.secondEditText = secondEditText;
		this.spinner = spinner;
		this.firstInputLayout = firstInputLayout;
		this.secondInputLayout = secondInputLayout;
	}

	@Override
	public LinearLayout getRoot () {
		return root;
	}

	/**
	 * Lookups go spinnerFormFirstInput, spinnerFormSecondInput, spinner, firstInputLayout,
	 * secondInputLayout. If, say, the spinner is absent, both edit texts have already been found,
	 * but the exception names spinner and the input layouts are never looked up.
	 */
	public static SpinnerFormBinding bind (View view) {
		int viewId =R.id.spinnerFormFirstInput;

		ThemeEditText localFirstEditText = ViewBindings. findChildViewById (view,viewId);

		if (localFirstEditText != null) {
			viewId =R.id.spinnerFormSecondInput;

			ThemeEditText localSecondEditText = ViewBindings. findChildViewById (view,viewId);

			if (localSecondEditText != null) {
				viewId =R.id.spinner;

				AppCompatSpinner localSpinner = ViewBindings. findChildViewById (view,viewId);

				if (localSpinner != null) {
					viewId =R.id.firstInputLayout;

					TextInputLayout localFirstInputLayout = ViewBindings. findChildViewById (view,viewId);

					if (localFirstInputLayout != null) {
						viewId =R.id.secondInputLayout;

						TextInputLayout localSecondInputLayout = ViewBindings. findChildViewById (view,viewId);

						// The two edit texts share a type, as do the two input layouts, so swapped
						// arguments would still compile. The order here matches the constructor's
						// parameters.
						if (localSecondInputLayout != null)
							return new SpinnerFormBinding ((LinearLayout)view,localFirstEditText,localSecondEditText,localSpinner,localFirstInputLayout,localSecondInputLayout);
					}
				}
			}
		}

		// viewId holds the id of the first required view that was not found
		throw new NullPointerException ("Missing required view with ID: ".concat ( view. getResources () .getResourceName (viewId) ));
	}

	public static SpinnerFormBinding inflate (LayoutInflater inflater) {
		return inflate (inflater,null,false);
	}

	public static SpinnerFormBinding inflate (LayoutInflater inflater,ViewGroup parentView,boolean attachToParent) {
		// attach is false at inflate time so bind gets the form's root. addView then attaches it
		// when asked, which needs a non-null parentView.
		View view =inflater.inflate (R.layout.spinner_form,parentView,false);

		if (attachToParent)
			parentView. addView (view);

		return bind (view);
	}
}
