/*
 * Binds a LinearLayout root to an icon and a text label, looked up by the ids icon and
 * imageLabelText. inflate builds the image_label layout and hands the view to bind, which
 * constructs the binding only when both are found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.legado.app.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * The icon is typed as ImageView here, while other bindings type the same icon id as
 * AppCompatImageView.
 */
public final class ImageLabelBinding implements ViewBinding {
	private final LinearLayout root;

	public final ImageView icon;

	public final TextView label;

	private ImageLabelBinding (LinearLayout rootView,ImageView icon,TextView label) {
		root = rootView;
		this.icon = icon;
		this.label = label;
	}

	@Override
	public LinearLayout getRoot () {
		return root;
	}

	/**
	 * The icon id is checked first, so a missing icon is reported even when imageLabelText is also
	 * absent.
	 */
	public static ImageLabelBinding bind (View view) {
		int viewId =R.id.icon;

		ImageView localIcon = ViewBindings. findChildViewById (view,viewId);

		if (localIcon != null) {
			viewId =R.id.imageLabelText;

			TextView localLabel = ViewBindings. findChildViewById (view,viewId);

			if (localLabel != null)
				return new ImageLabelBinding ((LinearLayout)view,localIcon,localLabel);
		}

		// viewId holds the id of the first required view that was not found
		throw new NullPointerException ("Missing required view with ID: ".concat ( view. getResources () .getResourceName (viewId) ));
	}

	public static ImageLabelBinding inflate (LayoutInflater inflater,ViewGroup parentView,boolean attachToParent) {
		// The view is added to parentView only after inflation, with attach false at inflate time,
		// so bind receives the layout root.
		View view =inflater.inflate (R.layout.image_label,parentView,false);

		if (attachToParent)
			parentView. addView (view);

		return bind (view);
	}
}
