/*
 * Binds the check_box_frame layout, a FrameLayout root wrapping one themed checkbox. inflate
 * creates the view and bind resolves the checkbox, throwing a NullPointerException that names its
 * id if it is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CheckBoxFrameBinding implements ViewBinding {
    private final FrameLayout root;

    public final ThemeCheckBox checkBox;

    private CheckBoxFrameBinding(
            FrameLayout root,
            ThemeCheckBox checkBox) {
        this.root = root;
        this.checkBox = checkBox;
    }

    @Override
    public FrameLayout getRoot() {
        return root;
    }

    /**
     * parent is used only for layout params unless attachToParent is true, in which case it must
     * be non-null for addView.
     */
    public static CheckBoxFrameBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.check_box_frame, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public static CheckBoxFrameBinding bind(View rootView) {
        int id;
        // A null lookup breaks out of this block, skipping the return and falling through to the
        // error path below.
        missingId: {
            id = R.id.check_box_frame_check_box;
            ThemeCheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
            if (checkBox == null) {
                break missingId;
            }

            // The unchecked cast requires the layout's root element to be a FrameLayout.
            return new CheckBoxFrameBinding((FrameLayout) rootView, checkBox);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
