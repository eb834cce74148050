/*
 * Holds typed references to the views of a screen whose root is a ConstraintLayout, and instances
 * are built only through bind. bind looks up twelve child views by resource id one after another,
 * stops at the first lookup that returns null, and throws a NullPointerException naming that id.
 * When every view is present, it casts the root and passes everything to the private constructor.
 * Because that constructor is called only after every null check, each looked-up field of an
 * instance is non-null. getRoot hands back the cast root to satisfy the ViewBinding contract.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.ui.widget.anima.RefreshProgressBar;
import io.legado.app.ui.widget.anima.RotateLoading;
import io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView;

public final class BookListBinding implements ViewBinding {
    /**
     * The view passed to bind, cast to ConstraintLayout; it is private and reachable only through
     * getRoot.
     */
    private final ConstraintLayout rootLayout;
    /**
     * Found under book_list_content, the first id bind checks, so this is the id reported when the
     * layout lacks every required child.
     */
    public final ConstraintLayout contentLayout;
    public final FrameLayout frameLayout;
    public final AppCompatImageView firstImage;
    public final ImageFilterView filterImage;
    public final AppCompatImageView secondImage;
    public final LinearLayout linearLayout;
    public final RotateLoading loadingIndicator;
    /**
     * Bound from the recycler_view id, while list below comes from book_list_recycler, so the two
     * fields are looked up under different ids.
     */
    public final FastScrollRecyclerView fastScrollList;
    public final RecyclerView list;
    public final RefreshProgressBar refreshProgress;
    /**
     * Found under the toolbar id and checked only after refreshProgress was found.
     */
    public final Toolbar toolbar;
    public final TextView titleLabel;

    /**
     * Only stores its arguments; bind is the sole caller, so all validation happens there before
     * this runs.
     */
    private BookListBinding(
        ConstraintLayout rootLayout,
        ConstraintLayout contentLayout,
        FrameLayout frameLayout,
        AppCompatImageView firstImage,
        ImageFilterView filterImage,
        AppCompatImageView secondImage,
        LinearLayout linearLayout,
        RotateLoading loadingIndicator,
        FastScrollRecyclerView fastScrollList,
        RecyclerView list,
        RefreshProgressBar refreshProgress,
        Toolbar toolbar,
        TextView titleLabel
    ) {
        this.rootLayout = rootLayout;
        this.contentLayout = contentLayout;
        this.frameLayout = frameLayout;
        this.firstImage = firstImage;
        this.filterImage = filterImage;
        this.secondImage = secondImage;
        this.linearLayout = linearLayout;
        this.loadingIndicator = loadingIndicator;
        this.fastScrollList = fastScrollList;
        this.list = list;
        this.refreshProgress = refreshProgress;
        this.toolbar = toolbar;
        this.titleLabel = titleLabel;
    }

    /**
     * Each check is nested inside the previous one, so a later lookup runs only when every earlier
     * view was found. Example: if book_list_frame is present but book_list_first_image is not,
     * control falls through with id still set to book_list_first_image, and the message names that
     * view even if later views are missing too.
     */
    public static BookListBinding bind(View rootView) {
        // id always holds the last looked-up view, so on failure it names the missing one
        int id = io.legado.app.R.id.book_list_content;
        // A null result here sends control straight past all the nested blocks to the throw at the
        // end.
        ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
        if (contentLayout != null) {
            id = io.legado.app.R.id.book_list_frame;
            FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
            if (frameLayout != null) {
                id = io.legado.app.R.id.book_list_first_image;
                AppCompatImageView firstImage = ViewBindings.findChildViewById(rootView, id);
                if (firstImage != null) {
                    id = io.legado.app.R.id.book_list_filter_image;
                    ImageFilterView filterImage = ViewBindings.findChildViewById(rootView, id);
                    if (filterImage != null) {
                        id = io.legado.app.R.id.book_list_second_image;
                        AppCompatImageView secondImage = ViewBindings.findChildViewById(rootView, id);
                        if (secondImage != null) {
                            id = io.legado.app.R.id.book_list_linear;
                            LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
                            if (linearLayout != null) {
                                id = io.legado.app.R.id.loading_indicator;
                                RotateLoading loadingIndicator = ViewBindings.findChildViewById(rootView, id);
                                if (loadingIndicator != null) {
                                    id = io.legado.app.R.id.recycler_view;
                                    // recycler_view is checked before book_list_recycler, so if
                                    // both are absent only recycler_view is reported.
                                    FastScrollRecyclerView fastScrollList = ViewBindings.findChildViewById(rootView, id);
                                    if (fastScrollList != null) {
                                        id = io.legado.app.R.id.book_list_recycler;
                                        RecyclerView list = ViewBindings.findChildViewById(rootView, id);
                                        if (list != null) {
                                            id = io.legado.app.R.id.refresh_progress;
                                            RefreshProgressBar refreshProgress = ViewBindings.findChildViewById(rootView, id);
                                            if (refreshProgress != null) {
                                                id = io.legado.app.R.id.toolbar;
                                                Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                                                if (toolbar != null) {
                                                    id = io.legado.app.R.id.book_list_title;
                                                    TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
                                                    if (titleLabel != null) {
                                                        // The root is cast only here, after all twelve
                                                        // lookups succeed; a root that is not a
                                                        // ConstraintLayout raises ClassCastException instead
                                                        // of the missing-view exception.
                                                        return new BookListBinding(
                                                            (ConstraintLayout) rootView,
                                                            contentLayout,
                                                            frameLayout,
                                                            firstImage,
                                                            filterImage,
                                                            secondImage,
                                                            linearLayout,
                                                            loadingIndicator,
                                                            fastScrollList,
                                                            list,
                                                            refreshProgress,
                                                            toolbar,
                                                            titleLabel
                                                        );
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into its full package:type/entry name so the
        // message is readable; this line runs only when some lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Returns the same object that was given to bind, narrowed to ConstraintLayout.
     */
    @Override
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
