/*
 * Binds a layout whose only view of interest is its FrameLayout root, so root and frame are one
 * object. The one-argument inflate builds it without any parent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

public final class FrameBinding2 implements ViewBinding {
    private final FrameLayout rootLayout;
    public final FrameLayout frame;

    private FrameBinding2(FrameLayout rootLayout, FrameLayout frame) {
        this.rootLayout = rootLayout;
        this.frame = frame;
    }

    public static FrameBinding2 bind(View rootView) {
        // Rejects null before the cast, with a NullPointerException naming rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        FrameLayout frame = (FrameLayout) rootView;
        return new FrameBinding2(frame, frame);
    }

    public static FrameBinding2 inflate(LayoutInflater inflater) {
        // Passes a null parent and false attach, so the view gets no parent layout params and is
        // added nowhere.
        return inflate(inflater, null, false);
    }

    public static FrameBinding2 inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View view = inflater.inflate(io.legado.app.R.layout.frame, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    @Override
    public FrameLayout getRoot() {
        return rootLayout;
    }
}
