/*
 * Binds a LinearLayout screen with a toolbar, two accent text views and a summary text view to
 * typed fields. Instances come only from bind on a root the caller has already inflated. bind
 * resolves the four children in a fixed order and either builds the binding or throws, naming the
 * first id that is missing.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.text.AccentTextView;

public final class ToolbarTextBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    /**
     * Bound from R.id.tv_1.
     */
    @NonNull
    public final AccentTextView firstText;

    /**
     * Bound from R.id.tv_2.
     */
    @NonNull
    public final AccentTextView secondText;

    /**
     * Bound from R.id.tv_summary.
     */
    @NonNull
    public final TextView summaryText;

    @NonNull
    public final Toolbar toolbar;

    private ToolbarTextBinding(
            @NonNull LinearLayout linearLayout,
            @NonNull AccentTextView accentTextView,
            @NonNull AccentTextView accentTextView2,
            @NonNull TextView textView,
            @NonNull Toolbar toolbar) {
        this.rootView = linearLayout;
        this.firstText = accentTextView;
        this.secondText = accentTextView2;
        this.summaryText = textView;
        this.toolbar = toolbar;
    }

    @NonNull
    public static ToolbarTextBinding bind(@NonNull View view) {
        // id holds the current lookup's id, so a null result leaves the throw below naming that
        // view. For example, a layout lacking tv_summary reports R.id.tv_summary.
        int id = R.id.tv_1;
        AccentTextView accentTextView = ViewBindings.findChildViewById(view, id);
        if (accentTextView != null) {
            id = R.id.tv_2;
            AccentTextView accentTextView2 = ViewBindings.findChildViewById(view, id);
            if (accentTextView2 != null) {
                id = R.id.tv_summary;
                TextView textView = ViewBindings.findChildViewById(view, id);
                if (textView != null) {
                    id = R.id.toolbar;
                    Toolbar toolbar = ViewBindings.findChildViewById(view, id);
                    if (toolbar != null) {
                        // The argument order, first text, second text, summary, toolbar, must
                        // match the constructor. The root cast happens only after all four lookups
                        // succeed.
                        return new ToolbarTextBinding((LinearLayout) view,
                                accentTextView,
                                accentTextView2,
                                textView,
                                toolbar);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
