/*
 * Binds a filter-options layout whose root is a LinearLayout, exposing four themed check boxes, a
 * RecyclerView, a spinner, a TabLayout and a TitleBar as public final fields. inflate delegates to
 * inflateWithParent with no parent, which inflates the filter_options resource and passes its root
 * to bind. bind resolves every child by id in a fixed order and throws at the first one that is
 * absent, so a returned binding always holds all eight child views.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import io.legado.app.lib.theme.view.ThemeCheckBox;
import io.legado.app.ui.widget.TitleBar;

public final class FilterOptionsBinding implements ViewBinding {
    private final LinearLayout rootLayout;
    public final ThemeCheckBox checkBoxOne;
    public final ThemeCheckBox checkBoxTwo;
    public final ThemeCheckBox checkBoxThree;
    public final ThemeCheckBox checkBoxFour;
    public final RecyclerView recyclerView;
    public final AppCompatSpinner spinner;
    public final TabLayout tabLayout;
    public final TitleBar titleBar;

    private FilterOptionsBinding(LinearLayout rootLayout, ThemeCheckBox checkBoxOne, ThemeCheckBox checkBoxTwo, ThemeCheckBox checkBoxThree, ThemeCheckBox checkBoxFour, RecyclerView recyclerView,
            AppCompatSpinner spinner, TabLayout tabLayout, TitleBar titleBar) {
        this.rootLayout = rootLayout;
        this.checkBoxOne = checkBoxOne;
        this.checkBoxTwo = checkBoxTwo;
        this.checkBoxThree = checkBoxThree;
        this.checkBoxFour = checkBoxFour;
        this.recyclerView = recyclerView;
        this.spinner = spinner;
        this.tabLayout = tabLayout;
        this.titleBar = titleBar;
    }

    /**
     * The nesting means a later view is looked up only after every earlier one was found, and id
     * tracks the current lookup so the exception names it. For example, if tab_layout is absent
     * the message cites tab_layout even though the check boxes, list and spinner were all found,
     * and title_bar is never searched.
     */
    public static FilterOptionsBinding bind(View view) {
        int id = io.legado.app.R.id.check_box_one;
        ThemeCheckBox checkBoxOne = ViewBindings.findChildViewById(view, id);
        if (checkBoxOne != null) {
            id = io.legado.app.R.id.check_box_two;
            ThemeCheckBox checkBoxTwo = ViewBindings.findChildViewById(view, id);
            if (checkBoxTwo != null) {
                id = io.legado.app.R.id.check_box_three;
                ThemeCheckBox checkBoxThree = ViewBindings.findChildViewById(view, id);
                if (checkBoxThree != null) {
                    id = io.legado.app.R.id.check_box_four;
                    ThemeCheckBox checkBoxFour = ViewBindings.findChildViewById(view, id);
                    if (checkBoxFour != null) {
                        id = io.legado.app.R.id.recycler_view;
                        RecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
                        if (recyclerView != null) {
                            id = io.legado.app.R.id.spinner;
                            AppCompatSpinner spinner = ViewBindings.findChildViewById(view, id);
                            if (spinner != null) {
                                id = io.legado.app.R.id.tab_layout;
                                TabLayout tabLayout = ViewBindings.findChildViewById(view, id);
                                if (tabLayout != null) {
                                    id = io.legado.app.R.id.title_bar;
                                    TitleBar titleBar = ViewBindings.findChildViewById(view, id);
                                    if (titleBar != null) {
                                        // The root is cast to LinearLayout and not searched for,
                                        // so the layout's top element must be a LinearLayout or a
                                        // ClassCastException is thrown.
                                        return new FilterOptionsBinding((LinearLayout) view, checkBoxOne, checkBoxTwo, checkBoxThree, checkBoxFour, recyclerView, spinner,
                                                tabLayout, titleBar);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * With a null parent and attachToParent false, the root is inflated standalone and never added
     * to any group; the caller decides where it goes.
     */
    public static FilterOptionsBinding inflate(LayoutInflater inflater) {
        return inflateWithParent(inflater, null, false);
    }

    public static FilterOptionsBinding inflateWithParent(LayoutInflater inflater, ViewGroup group, boolean attachToParent) {
        // The parent, when given, only supplies layout parameters here because attach is false;
        // the explicit addView below then attaches it, which needs group non-null whenever
        // attachToParent is true.
        View view = inflater.inflate(io.legado.app.R.layout.filter_options, group, false);
        if (attachToParent) {
            group.addView(view);
        }
        return bind(view);
    }

    @Override
    public LinearLayout getRoot() {
        return rootLayout;
    }
}
