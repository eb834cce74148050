/*
 * Binds a LinearLayout root to two image views and a text label. inflate builds the image_text
 * layout and passes the result to bind. bind looks up icon, imageTextSecondIcon and imageTextLabel
 * in that order before calling the private constructor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import io.legado.app.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ImageTextBinding implements ViewBinding {
	private final LinearLayout root;

	public final AppCompatImageView firstIcon;

	public final AppCompatImageView secondIcon;

	public final TextView label;

	private ImageTextBinding (LinearLayout rootView,AppCompatImageView firstIcon,AppCompatImageView secondIcon,TextView label) {
		root = rootView;
		this.firstIcon = firstIcon;
		this.secondIcon = secondIcon;
		this.label = label;
	}

	@Override
	public LinearLayout getRoot () {
		return root;
	}

	public static ImageTextBinding bind (View view) {
		// firstIcon uses the generic icon id, which other layouts here also use; secondIcon and
		// the label use ids specific to this layout.
		int viewId =R.id.icon;

		AppCompatImageView localFirstIcon = ViewBindings. findChildViewById (view,viewId);

		if (localFirstIcon != null) {
			viewId =R.id.imageTextSecondIcon;

			AppCompatImageView localSecondIcon = ViewBindings. findChildViewById (view,viewId);

			if (localSecondIcon != null) {
				viewId =R.id.imageTextLabel;

				TextView localLabel = ViewBindings. findChildViewById (view,viewId);

				// All three lookups have succeeded here. The cast to LinearLayout throws
				// ClassCastException if the given root is another type.
				if (localLabel != null)
					return new ImageTextBinding ((LinearLayout)view,localFirstIcon,localSecondIcon,localLabel);
			}
		}

		// viewId holds the id of the first required view that was not found
		throw new NullPointerException ("Missing required view with ID: ".concat ( view. getResources () .getResourceName (viewId) ));
	}

	public static ImageTextBinding inflate (LayoutInflater inflater,ViewGroup parentView,boolean attachToParent) {
		// Callers give the parent and the attach flag explicitly; a null parent works only with
		// attach false.
		View view =inflater.inflate (R.layout.image_text,parentView,false);

		if (attachToParent)
			parentView. addView (view);

		return bind (view);
	}
}
