/*
 * Binds an already inflated tree with a ConstraintLayout root to a rotating loading view, a tab
 * layout and a scrolling text view. bind resolves the three views by ID in a fixed order and wraps
 * them in an immutable holder. A view it cannot find raises a NullPointerException naming that
 * resource. A root of another class raises ClassCastException.
 */
package app.ui.binding;

/**
 * Offers bind but no inflate, so callers must inflate the layout themselves and pass its root.
 */
public final class LoadingTabBinding implements androidx.viewbinding.ViewBinding {
    @androidx.annotation.NonNull private final androidx.constraintlayout.widget.ConstraintLayout rootView;
    /**
     * Bound from rotate_loading, the first lookup in bind.
     */
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.anima.RotateLoading loadingView;
    @androidx.annotation.NonNull public final com.google.android.material.tabs.TabLayout tabLayout;
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.text.ScrollTextView scrollText;
    
    private LoadingTabBinding(androidx.constraintlayout.widget.ConstraintLayout rootView, io.legado.app.ui.widget.anima.RotateLoading loadingView, com.google.android.material.tabs.TabLayout tabLayout, io.legado.app.ui.widget.text.ScrollTextView scrollText) {this.rootView = rootView;this.loadingView = loadingView;this.tabLayout = tabLayout;this.scrollText = scrollText;}
    
    @Override @androidx.annotation.NonNull public androidx.constraintlayout.widget.ConstraintLayout getRoot() {return rootView;}
    
    /**
     * Order is rotate_loading, tab_layout, then scroll_text. A wrong class under any ID fails in
     * the typed assignment with ClassCastException, before the null check.
     */
    @androidx.annotation.NonNull public static LoadingTabBinding bind(@androidx.annotation.NonNull android.view.View view) {io.legado.app.ui.widget.anima.RotateLoading loadingView = null;com.google.android.material.tabs.TabLayout tabLayout = null;io.legado.app.ui.widget.text.ScrollTextView scrollText;int id;missingId: {id = io.legado.app.R.id.rotate_loading;loadingView = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (loadingView == null) {break missingId;}id = io.legado.app.R.id.tab_layout;tabLayout = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (tabLayout == null) {break missingId;}id = io.legado.app.R.id.scroll_text;scrollText = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (scrollText == null) {break missingId;}return new LoadingTabBinding((androidx.constraintlayout.widget.ConstraintLayout) view, loadingView, tabLayout, scrollText);}
        // id holds the ID of the lookup that broke out; for example, a missing tab_layout leaves
        // id on tab_layout, and rotate_loading has already been found.
        final String resourceName = view.getResources().getResourceName(id);
        // Runs only after a break, since a full match returns inside the labeled block.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
