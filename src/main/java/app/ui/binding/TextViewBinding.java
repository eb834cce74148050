/*
 * inflate inflates text_view_item and passes it to bind, which casts the view and stores the same
 * object as both root and textView without any child lookup.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.legado.app.R;

/**
 * 根视图本身就是 TextView 的绑定
 * */
public final class TextViewBinding implements ViewBinding {
    @NonNull
    public final TextView textView;

    private TextViewBinding(@NonNull TextView rootView, @NonNull TextView textView) {
        this.root = rootView;
        this.textView = textView;
    }

    @NonNull
    public static TextViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false returns the TextView itself; parent must be non-null when
        // attachToParent is true.
        View view = inflater.inflate(R.layout.text_view_item, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }

        return bind(view);
    }

    @NonNull
    public static TextViewBinding bind(@NonNull View rootView) {
        // A null rootView throws NullPointerException with the message rootView; a root that is
        // not a TextView throws ClassCastException at the cast below.
        if (rootView != null) {
            TextView textView = (TextView) rootView;
            return new TextViewBinding(textView, textView);
        } else {
            throw new NullPointerException("rootView");
        }
    }

    @NonNull
    @Override
    public TextView getRoot() {
        return root;
    }

    private final TextView root;
}
