/*
 * Binds a LinearLayout screen holding a title bar and a ViewPager to typed fields. Instances come
 * only from bind, which looks up both children, throws naming the first one that is missing, and
 * casts the root to LinearLayout only after both are found.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import io.legado.app.R;
import io.legado.app.ui.widget.TitleBar;

public final class PagerBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TitleBar titleBar;

    @NonNull
    public final ViewPager viewPager;

    private PagerBinding(
            @NonNull LinearLayout linearLayout,
            @NonNull TitleBar titleBar,
            @NonNull ViewPager viewPager) {
        this.rootView = linearLayout;
        this.titleBar = titleBar;
        this.viewPager = viewPager;
    }

    @NonNull
    public static PagerBinding bind(@NonNull View view) {
        // The title bar is checked first. If it is absent, the error names R.id.title_bar even
        // when the pager is also absent.
        int id = R.id.title_bar;
        TitleBar titleBar = ViewBindings.findChildViewById(view, id);
        if (titleBar != null) {
            id = R.id.view_pager;
            ViewPager viewPager = ViewBindings.findChildViewById(view, id);
            if (viewPager != null) {
                // Only built when both lookups are non-null, so neither public field is ever null.
                return new PagerBinding((LinearLayout) view, titleBar, viewPager);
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
