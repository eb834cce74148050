/*
 * Binds the frame layout, whose root is itself the FrameLayout the caller works with, so bind
 * performs no child lookups. inflate passes no parent and leaves attaching to the caller.
 * inflateAndAttach can add the view to a given container before bind wraps it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.legado.app.R;
import androidx.viewbinding.ViewBinding;

public final class FrameBinding implements ViewBinding {
    private final FrameLayout root;

    /**
     * This is the same object as the root, since bind assigns both from one cast of rootView.
     */
    public final FrameLayout frame;

    private FrameBinding(
            FrameLayout root,
            FrameLayout frame) {
        this.root = root;
        this.frame = frame;
    }

    @Override
    public FrameLayout getRoot() {
        return root;
    }

    public static FrameBinding inflate(LayoutInflater inflater) {
        return inflateAndAttach(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, or addView throws.
     */
    public static FrameBinding inflateAndAttach(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.frame, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public static FrameBinding bind(View rootView) {
        // A cast of null succeeds in Java, so without this check bind would return a binding whose
        // root and frame are both null.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        FrameLayout frameLayout = (FrameLayout) rootView;

        FrameLayout frame = (FrameLayout) rootView;

        return new FrameBinding(frameLayout, frame);
    }
}
