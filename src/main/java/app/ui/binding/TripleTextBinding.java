/*
 * Binds a LinearLayout root to three text views. inflate builds the triple_text layout and hands
 * it to bind, which checks tripleFirstText, textLabel and tripleThirdText before calling the
 * private constructor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.legado.app.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TripleTextBinding implements ViewBinding {
	private final LinearLayout root;

	public final TextView firstText;

	/**
	 * Found through the shared textLabel id rather than a triple-prefixed one like its neighbours.
	 */
	public final TextView secondText;

	public final TextView thirdText;

	private TripleTextBinding (LinearLayout rootView,TextView firstText,TextView secondText,TextView thirdText) {
		root = rootView;
		this.firstText = firstText;
		this.secondText = secondText;
		this.thirdText = thirdText;
	}

	@Override
	public LinearLayout getRoot () {
		return root;
	}

	public static TripleTextBinding bind (View view) {
		// A missing first text stops the search at once, so the message names tripleFirstText and
		// the other ids are never looked up.
		int viewId =R.id.tripleFirstText;

		TextView localFirstText = ViewBindings. findChildViewById (view,viewId);

		if (localFirstText != null) {
			viewId =R.id.textLabel;

			TextView localSecondText = ViewBindings. findChildViewById (view,viewId);

			if (localSecondText != null) {
				viewId =R.id.tripleThirdText;

				TextView localThirdText = ViewBindings. findChildViewById (view,viewId);

				if (localThirdText != null)
					return new TripleTextBinding ((LinearLayout)view,localFirstText,localSecondText,localThirdText);
			}
		}

		// viewId holds the id of the first required view that was not found
		throw new NullPointerException ("Missing required view with ID: ".concat ( view. getResources () .getResourceName (viewId) ));
	}

	public static TripleTextBinding inflate (LayoutInflater inflater,ViewGroup parentView,boolean attachToParent) {
		// Inflating with attach false keeps bind's argument the triple_text root; addView then
		// attaches it if attachToParent is true.
		View view =inflater.inflate (R.layout.triple_text,parentView,false);

		if (attachToParent)
			parentView. addView (view);

		return bind (view);
	}
}
