/*
 * Gives typed access to the book_info layout: an arc view, two image views, several linear
 * layouts, a labels bar, a title bar, many text views, two plain divider views and an optional
 * SwipeRefreshLayout, all under a ConstraintLayout root. Callers either inflate the layout through
 * inflate or inflateAndAttach, both of which end in bind, or call bind on a view they already
 * hold. bind resolves each view by id in a fixed order and fails on the first required one that is
 * absent. getRoot returns the ConstraintLayout the instance was built from.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.LabelsBar;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.image.ArcView;
import io.legado.app.ui.widget.image.CoverImageView;
import io.legado.app.ui.widget.text.AccentBgTextView;
import io.legado.app.ui.widget.text.ScrollTextView;

public final class BookInfoBinding implements ViewBinding {
    @NonNull
    public final ArcView arcView;

    /**
     * Bound from the image_view id, not cover_image; coverImage below is the view bound to
     * cover_image.
     */
    @NonNull
    public final ImageView coverImageView;

    @NonNull
    public final LinearLayout leftLayout;

    /**
     * A CoverImageView, distinct from the plain ImageView coverImageView above; both must be
     * present for bind to succeed.
     */
    @NonNull
    public final CoverImageView coverImage;

    @NonNull
    public final LabelsBar labelsBar;

    @NonNull
    public final LinearLayout tagsLayout;

    @NonNull
    public final LinearLayout bottomLayout;

    /**
     * The only field that may be null: bind accepts a layout without refresh_layout, so check it
     * before use.
     */
    @Nullable
    public final SwipeRefreshLayout refreshLayout;

    @NonNull
    public final View divider;

    @NonNull
    public final TitleBar titleBar;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView authorText;

    @NonNull
    public final ScrollTextView scrollText;

    @NonNull
    public final TextView introText;

    /**
     * Bound from the text_view id, not from an id matching this field's name.
     */
    @NonNull
    public final TextView wordCountText;

    @NonNull
    public final TextView latestChapterText;

    @NonNull
    public final AccentBgTextView kindText;

    @NonNull
    public final TextView lastUpdateText;

    @NonNull
    public final TextView sourceText;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final View bottomDivider;

    /**
     * Reached only from bind after every required lookup has succeeded, so all NonNull fields hold
     * real views; each field is final and set exactly once here.
     */
    private BookInfoBinding(@NonNull ConstraintLayout rootView,
                            @NonNull ArcView arcView,
                            @NonNull ImageView coverImageView,
                            @NonNull LinearLayout leftLayout,
                            @NonNull CoverImageView coverImage,
                            @NonNull LabelsBar labelsBar,
                            @NonNull LinearLayout tagsLayout,
                            @NonNull LinearLayout bottomLayout,
                            @Nullable SwipeRefreshLayout refreshLayout,
                            @NonNull View divider,
                            @NonNull TitleBar titleBar,
                            @NonNull TextView titleText,
                            @NonNull TextView authorText,
                            @NonNull ScrollTextView scrollText,
                            @NonNull TextView introText,
                            @NonNull TextView wordCountText,
                            @NonNull TextView latestChapterText,
                            @NonNull AccentBgTextView kindText,
                            @NonNull TextView lastUpdateText,
                            @NonNull TextView sourceText,
                            @NonNull TextView statusText,
                            @NonNull View bottomDivider) {
        this.root = rootView;
        this.arcView = arcView;
        this.coverImageView = coverImageView;
        this.leftLayout = leftLayout;
        this.coverImage = coverImage;
        this.labelsBar = labelsBar;
        this.tagsLayout = tagsLayout;
        this.bottomLayout = bottomLayout;
        this.refreshLayout = refreshLayout;
        this.divider = divider;
        this.titleBar = titleBar;
        this.titleText = titleText;
        this.authorText = authorText;
        this.scrollText = scrollText;
        this.introText = introText;
        this.wordCountText = wordCountText;
        this.latestChapterText = latestChapterText;
        this.kindText = kindText;
        this.lastUpdateText = lastUpdateText;
        this.sourceText = sourceText;
        this.statusText = statusText;
        this.bottomDivider = bottomDivider;
    }

    /**
     * Returns the same view that was passed to bind, typed as ConstraintLayout through the cast
     * done there.
     */
    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * Inflates without a parent; with a null parent the inflater has no container to build
     * LayoutParams from, so the root's layout attributes are not applied until the view is added
     * somewhere.
     */
    @NonNull
    public static BookInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflateAndAttach(inflater, null, false);
    }

    /**
     * Passes parent to the inflater only so the root gets LayoutParams from it, with attachToRoot
     * false so the inflater returns the inflated root rather than the parent; addView then
     * attaches it by hand when asked. parent must be non-null whenever attachToParent is true,
     * since addView is called on it.
     */
    @NonNull
    public static BookInfoBinding inflateAndAttach(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.book_info, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }

        // bind runs after any addView, so if a required view is missing the exception is thrown
        // with the view already attached to parent.
        return bind(view);
    }

    /**
     * Resolves twenty required views plus one optional one, nesting each required lookup inside
     * the previous null check; the first absent required view ends the chain and control falls
     * through to the throw at the bottom.
     */
    @NonNull
    public static BookInfoBinding bind(@NonNull View rootView) {
        // id is overwritten just before each required lookup, so at the fallthrough it names the
        // view that was missing; for example, if arc_view and image_view resolve but left_layout
        // does not, id stays R.id.left_layout and the message names that resource.
        int id = R.id.arc_view;
        ArcView arcView = ViewBindings.findChildViewById(rootView, id);
        if (arcView != null) {
            id = R.id.image_view;
            // Each lookup's result is cast to the declared type on assignment, so a view with the
            // right id but another class throws ClassCastException here rather than reaching the
            // error below.
            ImageView coverImageView = ViewBindings.findChildViewById(rootView, id);
            if (coverImageView != null) {
                id = R.id.left_layout;
                LinearLayout leftLayout = ViewBindings.findChildViewById(rootView, id);
                if (leftLayout != null) {
                    id = R.id.cover_image;
                    CoverImageView coverImage = ViewBindings.findChildViewById(rootView, id);
                    if (coverImage != null) {
                        id = R.id.labels_bar;
                        LabelsBar labelsBar = ViewBindings.findChildViewById(rootView, id);
                        if (labelsBar != null) {
                            id = R.id.tags_layout;
                            LinearLayout tagsLayout = ViewBindings.findChildViewById(rootView, id);
                            if (tagsLayout != null) {
                                id = R.id.bottom_layout;
                                LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
                                if (bottomLayout != null) {
                                    // optional view, may be absent in some layout variants
                                    SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView,
                                            R.id.refresh_layout);
                                    // The refresh_layout lookup just above passes its id directly
                                    // instead of using id, so a null result neither stops the
                                    // chain nor changes which id a later failure reports; id moves
                                    // from bottom_layout straight to divider.
                                    id = R.id.divider;
                                    View divider = ViewBindings.findChildViewById(rootView, id);
                                    if (divider != null) {
                                        id = R.id.title_bar;
                                        TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
                                        if (titleBar != null) {
                                            id = R.id.title_text;
                                            TextView titleText = ViewBindings.findChildViewById(rootView, id);
                                            if (titleText != null) {
                                                id = R.id.author_text;
                                                TextView authorText = ViewBindings.findChildViewById(rootView, id);
                                                if (authorText != null) {
                                                    id = R.id.scroll_text;
                                                    ScrollTextView scrollText = ViewBindings.findChildViewById(rootView, id);
                                                    if (scrollText != null) {
                                                        id = R.id.intro_text;
                                                        TextView introText = ViewBindings.findChildViewById(rootView, id);
                                                        if (introText != null) {
                                                            id = R.id.text_view;
                                                            TextView wordCountText = ViewBindings.findChildViewById(rootView, id);
                                                            if (wordCountText != null) {
                                                                id = R.id.latest_chapter_text;
                                                                TextView latestChapterText = ViewBindings.findChildViewById(rootView, id);
                                                                if (latestChapterText != null) {
                                                                    id = R.id.kind_text;
                                                                    AccentBgTextView kindText = ViewBindings.findChildViewById(rootView, id);
                                                                    if (kindText != null) {
                                                                        id = R.id.last_update_text;
                                                                        TextView lastUpdateText = ViewBindings.findChildViewById(rootView, id);
                                                                        if (lastUpdateText != null) {
                                                                            id = R.id.source_text;
                                                                            TextView sourceText = ViewBindings.findChildViewById(rootView, id);
                                                                            if (sourceText != null) {
                                                                                id = R.id.status_text;
                                                                                TextView statusText = ViewBindings.findChildViewById(rootView, id);
                                                                                if (statusText != null) {
                                                                                    // Last required lookup; reaching the constructor
                                                                                    // call below means all twenty required views were
                                                                                    // found.
                                                                                    id = R.id.bottom_divider;
                                                                                    View bottomDivider = ViewBindings.findChildViewById(rootView, id);
                                                                                    if (bottomDivider != null) {
                                                                                        // rootView must itself be a ConstraintLayout,
                                                                                        // otherwise this cast throws ClassCastException even
                                                                                        // though every child was found; refreshLayout is
                                                                                        // passed through as is, possibly null.
                                                                                        return new BookInfoBinding((ConstraintLayout) rootView,
                                                                                                arcView, coverImageView, leftLayout, coverImage, labelsBar, tagsLayout, bottomLayout,
                                                                                                refreshLayout, divider, titleBar, titleText, authorText, scrollText,
                                                                                                introText, wordCountText, latestChapterText, kindText, lastUpdateText, sourceText,
                                                                                                statusText, bottomDivider);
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
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when some required lookup returned null; getResourceName turns the numeric
        // id into its package:type/entry resource name, so the message identifies the view by
        // name.
        String missingId = rootView.getResources().getResourceName(id);
        // The NullPointerException, not a return value, is how callers learn the layout does not
        // contain every required view.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Root view passed to bind, kept final and returned by getRoot.
     */
    private final ConstraintLayout root;
}
