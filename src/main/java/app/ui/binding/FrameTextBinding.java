/*
 * Binds the frame_text layout, a FrameLayout root holding one TextView found under the frameText
 * id. inflate inflates the layout, optionally adds it to a parent, and calls bind, which throws if
 * the text view is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FrameTextBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final TextView textView;

    private FrameTextBinding(FrameLayout rootView, TextView textView) {
        this.rootView = rootView;
        this.textView = textView;
    }

    public static FrameTextBinding bind(View rootView) {
        int textId = io.legado.app.R.id.frameText;
        TextView text = ViewBindings.findChildViewById(rootView, textId);
        if (text == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(textId));
        }
        // The FrameLayout cast runs after the lookup, so a missing text view is reported first; a
        // root of a different type throws ClassCastException.
        return new FrameTextBinding((FrameLayout) rootView, text);
    }

    public static FrameTextBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View rootView = inflater.inflate(io.legado.app.R.layout.frame_text, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }
}
