/*
 * Binds a layout whose root is itself the TextView, so the root and text fields hold one object.
 * inflate creates the view and bind casts it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class TextOnlyBinding implements ViewBinding {
    private final TextView rootView;
    public final TextView text;

    private TextOnlyBinding(TextView rootView, TextView text) {
        this.rootView = rootView;
        this.text = text;
    }

    public static TextOnlyBinding bind(View rootView) {
        // Rejects null before the cast, with a NullPointerException naming rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        TextView text = (TextView) rootView;
        return new TextOnlyBinding(text, text);
    }

    public static TextOnlyBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // Inflating against parent without attaching keeps the returned view the TextView itself;
        // a true attach flag adds it afterwards and then needs a non-null parent.
        View view = inflater.inflate(io.legado.app.R.layout.text_only, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    @Override
    public TextView getRoot() {
        return rootView;
    }
}
