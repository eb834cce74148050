/*
 * Binds the check_box_tab layout: three theme check boxes, a RecyclerView, a TabLayout and a
 * TitleBar under a LinearLayout root. inflate and inflateAndAttach inflate that layout and hand
 * the result to bind, which resolves each view by id in a fixed order and throws on the first one
 * missing. getRoot returns the root given to bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeCheckBox;
import io.legado.app.ui.widget.TitleBar;

public final class CheckBoxTabBinding implements ViewBinding {
    @NonNull
    public final ThemeCheckBox firstCheckBox;

    @NonNull
    public final ThemeCheckBox secondCheckBox;

    @NonNull
    public final ThemeCheckBox thirdCheckBox;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final TabLayout tabLayout;

    @NonNull
    public final TitleBar titleBar;

    /**
     * Reached only from bind once all six lookups succeed, so every field is non-null and final.
     */
    private CheckBoxTabBinding(@NonNull LinearLayout rootView,
                               @NonNull ThemeCheckBox firstCheckBox,
                               @NonNull ThemeCheckBox secondCheckBox,
                               @NonNull ThemeCheckBox thirdCheckBox,
                               @NonNull RecyclerView recyclerView,
                               @NonNull TabLayout tabLayout,
                               @NonNull TitleBar titleBar) {
        this.root = rootView;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
        this.thirdCheckBox = thirdCheckBox;
        this.recyclerView = recyclerView;
        this.tabLayout = tabLayout;
        this.titleBar = titleBar;
    }

    @NonNull
    public static CheckBoxTabBinding inflate(@NonNull LayoutInflater inflater) {
        return inflateAndAttach(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false so the returned view is the layout root; parent, when
     * given, only supplies LayoutParams until addView attaches the view. parent must be non-null
     * when attachToParent is true.
     */
    @NonNull
    public static CheckBoxTabBinding inflateAndAttach(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.check_box_tab, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }

        return bind(view);
    }

    @NonNull
    public static CheckBoxTabBinding bind(@NonNull View rootView) {
        // id tracks the lookup in progress; if, for example, tab_layout is absent, id is left at
        // R.id.tab_layout, title_bar is never looked up, and the message at the end names
        // tab_layout.
        int id = R.id.first_check_box;
        ThemeCheckBox firstCheckBox = ViewBindings.findChildViewById(rootView, id);
        if (firstCheckBox != null) {
            id = R.id.second_check_box;
            ThemeCheckBox secondCheckBox = ViewBindings.findChildViewById(rootView, id);
            if (secondCheckBox != null) {
                id = R.id.third_check_box;
                ThemeCheckBox thirdCheckBox = ViewBindings.findChildViewById(rootView, id);
                if (thirdCheckBox != null) {
                    id = R.id.recycler_view;
                    RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
                    if (recyclerView != null) {
                        id = R.id.tab_layout;
                        TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
                        if (tabLayout != null) {
                            id = R.id.title_bar;
                            TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
                            if (titleBar != null) {
                                // The cast requires the root itself to be a LinearLayout, else
                                // ClassCastException.
                                return new CheckBoxTabBinding((LinearLayout) rootView, firstCheckBox, secondCheckBox, thirdCheckBox, recyclerView, tabLayout, titleBar);
                            }
                        }
                    }
                }
            }
        }

        // Reached only after a null lookup; getResourceName converts the id into its resource name
        // for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Set once by the constructor and returned by getRoot.
     */
    private final LinearLayout root;
}
