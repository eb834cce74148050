/*
 * Binds a layout whose NestedScrollView root holds a single DetailSeekBar, resolved by bind from
 * seek_bar. bind throws naming seek_bar if it is absent, and throws ClassCastException if the root
 * is another type.
 */
package app.ui.binding;

import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.DetailSeekBar;

public final class ViewSeekBarBinding implements ViewBinding {

    private final NestedScrollView rootLayout;

    public final DetailSeekBar seekBar;

    private ViewSeekBarBinding(NestedScrollView rootLayout, DetailSeekBar seekBar) {
        this.rootLayout = rootLayout;
        this.seekBar = seekBar;
    }

    public static ViewSeekBarBinding bind(View view) {
        int id;
        missingId: {
            id = R.id.seek_bar;
            DetailSeekBar seekBar = ViewBindings.findChildViewById(view, id);
            if (seekBar == null) {
                break missingId;
            }

            // This is the only construction path; callers must inflate the layout themselves,
            // since no inflate method is offered.
            return new ViewSeekBarBinding((NestedScrollView) view, seekBar);
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public NestedScrollView getRoot() {
        return rootLayout;
    }
}
