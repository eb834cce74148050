/*
 * Resolves the form views inside a FrameLayout root: two themed edit texts, a toolbar, three
 * accent labels and a LinearLayout section. Only bind is offered, so the caller supplies a view
 * already inflated elsewhere. bind checks the seven ids in sequence and creates the instance only
 * when none is missing.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeEditText;
import io.legado.app.ui.widget.text.AccentTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class EditTextFormBinding implements ViewBinding {
	/**
	 * Typed FrameLayout because bind casts the given view to it; getRoot returns this same object.
	 */
	private final FrameLayout root;

	public final ThemeEditText firstEditText;

	public final ThemeEditText secondEditText;

	public final Toolbar toolbar;

	public final AccentTextView firstLabel;

	public final AccentTextView secondLabel;

	public final AccentTextView thirdLabel;

	public final LinearLayout section;

	private EditTextFormBinding (FrameLayout rootView,ThemeEditText firstEditText,ThemeEditText secondEditText,Toolbar toolbar,AccentTextView firstLabel,AccentTextView secondLabel,AccentTextView thirdLabel,LinearLayout section) {
		root = rootView;
		this.firstEditText = firstEditText;
		this.secondEditText = secondEditText;
		this.toolbar = toolbar;
		this.firstLabel = firstLabel;
		this.secondLabel = secondLabel;
		this.thirdLabel = thirdLabel;
		this.section = section;
	}

	@Override
	public FrameLayout getRoot () {
		return root;
	}

	/**
	 * Checks run in this order: first input, second input, toolbar, first label, second label,
	 * third label, section. For example, if both textFormSecondLabel and textFormSection are
	 * absent, the search stops at textFormSecondLabel and the message names that id, leaving later
	 * ids unchecked.
	 */
	public static EditTextFormBinding bind (View view) {
		int viewId =R.id.textFormFirstInput;

		ThemeEditText localFirstEditText = ViewBindings. findChildViewById (view,viewId);

		if (localFirstEditText != null) {
			viewId =R.id.textFormSecondInput;

			ThemeEditText localSecondEditText = ViewBindings. findChildViewById (view,viewId);

			if (localSecondEditText != null) {
				viewId =R.id.toolbar;

				Toolbar localToolbar = ViewBindings. findChildViewById (view,viewId);

				if (localToolbar != null) {
					viewId =R.id.textFormFirstLabel;

					AccentTextView localFirstLabel = ViewBindings. findChildViewById (view,viewId);

					if (localFirstLabel != null) {
						viewId =R.id.textFormSecondLabel;

						AccentTextView localSecondLabel = ViewBindings. findChildViewById (view,viewId);

						if (localSecondLabel != null) {
							viewId =R.id.textFormThirdLabel;

							AccentTextView localThirdLabel = ViewBindings. findChildViewById (view,viewId);

							if (localThirdLabel != null) {
								viewId =R.id.textFormSection;

								LinearLayout localSection = ViewBindings. findChildViewById (view,viewId);

								// Reached only when all seven lookups succeeded, so no field of
								// the built instance is null.
								if (localSection != null)
									return new EditTextFormBinding ((FrameLayout)view,localFirstEditText,localSecondEditText,localToolbar,localFirstLabel,localSecondLabel,localThirdLabel,localSection);
							}
						}
					}
				}
			}
		}

		// viewId holds the id of the first required view that was not found
		throw new NullPointerException ("Missing required view with ID: ".concat ( view. getResources () .getResourceName (viewId) ));
	}
}
