/*
 * Turns the book_edit layout into one object that holds typed references to its cover image, group
 * spinner, four text fields with their input layouts, title bar and three text actions. Either
 * inflate overload inflates the layout, optionally adds it to a parent, and passes the root to
 * bind. bind can also wrap a view that was inflated elsewhere. bind looks up all fourteen children
 * by id, throws on the first one that is absent, and only then builds the holder. getRoot returns
 * the holder's root as a LinearLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.lib.theme.view.ThemeEditText;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.image.CoverImageView;
import io.legado.app.ui.widget.text.StrokeTextView;
import io.legado.app.ui.widget.text.TextInputLayout;

public final class BookEditBinding implements ViewBinding {
    /**
     * Held privately and reached through getRoot, which narrows the ViewBinding return type to
     * LinearLayout so callers need no cast.
     */
    private final LinearLayout rootView;

    /**
     * Each view field is final and assigned once in the constructor; bind rejects any missing
     * child before it constructs, so none of these is null on a returned binding.
     */
    public final CoverImageView coverImage;
    public final AppCompatSpinner groupSpinner;
    public final ThemeEditText nameEdit;
    public final ThemeEditText authorEdit;
    public final ThemeEditText introEdit;
    public final ThemeEditText tagEdit;
    public final TextInputLayout nameLayout;
    public final TextInputLayout authorLayout;
    public final TextInputLayout introLayout;
    public final TextInputLayout tagLayout;
    public final TitleBar titleBar;
    public final StrokeTextView cancelText;
    public final StrokeTextView confirmText;
    public final StrokeTextView deleteText;

    /**
     * Private, so every instance comes from bind after all fourteen views have been checked;
     * arguments are assigned by position, so their order must match the field list.
     */
    private BookEditBinding(LinearLayout rootView, CoverImageView coverImage,
            AppCompatSpinner groupSpinner, ThemeEditText nameEdit, ThemeEditText authorEdit,
            ThemeEditText introEdit, ThemeEditText tagEdit, TextInputLayout nameLayout,
            TextInputLayout authorLayout, TextInputLayout introLayout, TextInputLayout tagLayout,
            TitleBar titleBar, StrokeTextView cancelText, StrokeTextView confirmText,
            StrokeTextView deleteText) {
        this.rootView = rootView;
        this.coverImage = coverImage;
        this.groupSpinner = groupSpinner;
        this.nameEdit = nameEdit;
        this.authorEdit = authorEdit;
        this.introEdit = introEdit;
        this.tagEdit = tagEdit;
        this.nameLayout = nameLayout;
        this.authorLayout = authorLayout;
        this.introLayout = introLayout;
        this.tagLayout = tagLayout;
        this.titleBar = titleBar;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.deleteText = deleteText;
    }

    /**
     * Resolves the children in a fixed order, cover image first and delete text last, and stops at
     * the first id that cannot be found, so one failure hides any later ones. The root is not
     * null-checked here; a null root makes the lookup return null, and building the error message
     * then throws NullPointerException from getResources.
     */
    public static BookEditBinding bind(View rootView) {
        int coverId = io.legado.app.R.id.coverImage;
        // findChildViewById searches only the descendants of rootView and returns null when
        // rootView is not a ViewGroup, so the root itself can never satisfy this lookup.
        CoverImageView cover = ViewBindings.findChildViewById(rootView, coverId);
        if (cover == null) {
            // getResourceName turns the numeric id into its full package:type/entry name, so the
            // message names the absent view instead of printing a number; the same check repeats
            // for every lookup below.
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(coverId));
        }

        int groupSpinnerId = io.legado.app.R.id.groupSpinner;
        AppCompatSpinner groupSpinner = ViewBindings.findChildViewById(rootView, groupSpinnerId);
        if (groupSpinner == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(groupSpinnerId));
        }

        int nameId = io.legado.app.R.id.nameEdit;
        ThemeEditText nameTheme = ViewBindings.findChildViewById(rootView, nameId);
        if (nameTheme == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(nameId));
        }

        int authorId = io.legado.app.R.id.authorEdit;
        ThemeEditText authorTheme = ViewBindings.findChildViewById(rootView, authorId);
        if (authorTheme == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(authorId));
        }

        int introId = io.legado.app.R.id.introEdit;
        ThemeEditText introTheme = ViewBindings.findChildViewById(rootView, introId);
        if (introTheme == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(introId));
        }

        int tagId = io.legado.app.R.id.tagEdit;
        ThemeEditText tagTheme = ViewBindings.findChildViewById(rootView, tagId);
        if (tagTheme == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(tagId));
        }

        int nameLayoutId = io.legado.app.R.id.nameLayout;
        TextInputLayout nameInputLayout = ViewBindings.findChildViewById(rootView, nameLayoutId);
        if (nameInputLayout == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(nameLayoutId));
        }

        int authorLayoutId = io.legado.app.R.id.authorLayout;
        TextInputLayout authorInputLayout = ViewBindings.findChildViewById(rootView, authorLayoutId);
        if (authorInputLayout == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(authorLayoutId));
        }

        int introLayoutId = io.legado.app.R.id.introLayout;
        TextInputLayout introInputLayout = ViewBindings.findChildViewById(rootView, introLayoutId);
        if (introInputLayout == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(introLayoutId));
        }

        int tagLayoutId = io.legado.app.R.id.tagLayout;
        TextInputLayout tagInputLayout = ViewBindings.findChildViewById(rootView, tagLayoutId);
        if (tagInputLayout == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(tagLayoutId));
        }

        int titleBarId = io.legado.app.R.id.titleBar;
        TitleBar titleBar = ViewBindings.findChildViewById(rootView, titleBarId);
        if (titleBar == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(titleBarId));
        }

        int cancelId = io.legado.app.R.id.cancelText;
        StrokeTextView cancelText = ViewBindings.findChildViewById(rootView, cancelId);
        if (cancelText == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(cancelId));
        }

        int confirmId = io.legado.app.R.id.confirmText;
        StrokeTextView confirmText = ViewBindings.findChildViewById(rootView, confirmId);
        if (confirmText == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(confirmId));
        }

        int deleteId = io.legado.app.R.id.deleteText;
        StrokeTextView deleteText = ViewBindings.findChildViewById(rootView, deleteId);
        if (deleteText == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(deleteId));
        }

        // The cast comes after all lookups, so a missing child is reported before a wrong root
        // type; a root that is not a LinearLayout throws ClassCastException here.
        return new BookEditBinding((LinearLayout) rootView, cover, groupSpinner, nameTheme,
                authorTheme, introTheme, tagTheme, nameInputLayout, authorInputLayout,
                introInputLayout, tagInputLayout, titleBar, cancelText, confirmText,
                deleteText);
    }

    /**
     * Passes a null parent with false, so nothing is attached and LayoutInflater ignores the
     * layout root's own layout_ attributes.
     */
    public static BookEditBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BookEditBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false so inflate returns the layout root itself rather than the
        // parent; a non-null parent still supplies layout params, and attaching is done separately
        // below.
        View rootView = inflater.inflate(io.legado.app.R.layout.book_edit, parent, false);
        // Requires a non-null parent when true, otherwise addView throws; the single-argument
        // overload never enters this branch because it passes false.
        if (attachToParent) {
            parent.addView(rootView);
        }
        // bind runs after any addView, and its lookups search only the inflated subtree, never the
        // parent.
        return bind(rootView);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
