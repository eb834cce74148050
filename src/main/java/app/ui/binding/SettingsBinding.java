/*
 * Binds the settings layout: three linear layouts, two radio groups, a spinner and four theme
 * switches, under a ConstraintLayout root. Both inflate overloads create the layout and pass the
 * root to bind. bind resolves the ten children in a fixed order and calls the private constructor
 * only when every one is present. Otherwise it throws a NullPointerException naming the first id
 * with no view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeSwitch;

public final class SettingsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout root;

    @NonNull
    public final RadioGroup radioGroupA;

    @NonNull
    public final LinearLayout group1Layout;

    @NonNull
    public final LinearLayout group2Layout;

    @NonNull
    public final LinearLayout group3Layout;

    @NonNull
    public final ThemeSwitch switchA;

    @NonNull
    public final ThemeSwitch switchB;

    @NonNull
    public final ThemeSwitch switchC;

    @NonNull
    public final ThemeSwitch switchD;

    @NonNull
    public final RadioGroup radioGroupB;

    @NonNull
    public final AppCompatSpinner spinner;

    /**
     * Several parameters share a type: three LinearLayouts, two RadioGroups and four
     * ThemeSwitches. The compiler cannot catch an argument mix-up within each group, so bind must
     * keep this exact order: group1 to group3, radioGroupA, radioGroupB, spinner, switchA to
     * switchD.
     */
    private SettingsBinding(@NonNull ConstraintLayout root, @NonNull LinearLayout group1Layout,
                            @NonNull LinearLayout group2Layout,
                            @NonNull LinearLayout group3Layout,
                            @NonNull RadioGroup radioGroupA, @NonNull RadioGroup radioGroupB,
                            @NonNull AppCompatSpinner spinner,
                            @NonNull ThemeSwitch switchA,
                            @NonNull ThemeSwitch switchB,
                            @NonNull ThemeSwitch switchC,
                            @NonNull ThemeSwitch switchD) {
        this.root = root;
        this.group1Layout = group1Layout;
        this.group2Layout = group2Layout;
        this.group3Layout = group3Layout;
        this.radioGroupA = radioGroupA;
        this.radioGroupB = radioGroupB;
        this.spinner = spinner;

        this.switchA = switchA;
        this.switchB = switchB;
        this.switchC = switchC;
        this.switchD = switchD;


    }

    @Override
    @NonNull 
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull 
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Null parent and no attaching: the root comes back detached, without layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull 
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
                                          @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params only; it is never attached here, which leaves the
        // choice to the next step.
        View root = inflater.inflate(R.layout.settings, parent, false);
        if (attachToParent) {
            // Needs a non-null parent when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull 
    public static SettingsBinding bind(@NonNull View rootView) {
        int id;
        // id is set just before each search. After a null result the break leaves id naming that
        // view, and none of the later ids are tried.
        missingId: {
            id = R.id.group1Layout;
            LinearLayout group1Layout = ViewBindings.findChildViewById(rootView, id);
            if (group1Layout == null) {
                break missingId;
            }

            id = R.id.group2Layout;
            LinearLayout group2Layout = ViewBindings.findChildViewById(rootView, id);
            if (group2Layout == null) {
                break missingId;
            }

            id = R.id.group3Layout;
            LinearLayout group3Layout = ViewBindings.findChildViewById(rootView, id);
            if (group3Layout == null) {
                break missingId;
            }

            id = R.id.radioGroupA;
            // rgA and rgB map to the radioGroupA and radioGroupB fields; the constructor takes A
            // before B.
            RadioGroup rgA = ViewBindings.findChildViewById(rootView, id);
            if (rgA == null) {
                break missingId;
            }

            id = R.id.radioGroupB;
            RadioGroup rgB = ViewBindings.findChildViewById(rootView, id);
            if (rgB == null) {
                break missingId;
            }

            id = R.id.spinner;
            AppCompatSpinner spinner = ViewBindings.findChildViewById(rootView, id);
            if (spinner == null) {
                break missingId;
            }

            // Switches

            id = R.id.switchA;
            // The four switch lookups run in letter order, and their results are passed to the
            // constructor in that order.
            ThemeSwitch swcA = ViewBindings.findChildViewById(rootView, id);
            if (swcA == null) {
                break missingId;
            }

            id = R.id.switchB;
            ThemeSwitch swcB = ViewBindings.findChildViewById(rootView, id);
            if (swcB == null) {
                break missingId;
            }

            id = R.id.switchC;
            ThemeSwitch swcC = ViewBindings.findChildViewById(rootView, id);
            if (swcC == null) {
                break missingId;
            }

            id = R.id.switchD;
            ThemeSwitch swcD = ViewBindings.findChildViewById(rootView, id);
            if (swcD == null) {
                break missingId;
            }

            // Every argument here follows the constructor's parameter order. The cast throws
            // ClassCastException if the root is not a ConstraintLayout.
            return new SettingsBinding((ConstraintLayout) rootView, group1Layout, group2Layout, group3Layout, rgA, rgB, spinner, swcA, swcB, swcC, swcD);
        }
        // If, for example, switchC is absent, id is R.id.switchC here and the message gives that
        // resource's full name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
