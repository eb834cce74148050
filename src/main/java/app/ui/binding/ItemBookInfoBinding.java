/*
 * Binds a book info item whose ConstraintLayout root holds three image views and five text views.
 * inflate creates the item_book_info layout, optionally adds it to a parent and then hands the
 * root to bind. bind looks up the eight children by ID in order and builds the instance through
 * the private constructor. If any child is absent, bind throws a NullPointerException naming the
 * first absent ID, so a layout edit that drops or renames one of these IDs breaks every caller at
 * bind time.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;

public final class ItemBookInfoBinding implements ViewBinding {

    private final ConstraintLayout rootLayout;

    public final AppCompatImageView coverImage;

    public final AppCompatImageView iconImage;

    public final AppCompatImageView statusImage;

    public final TextView titleText;

    public final TextView authorText;

    /**
     * Filled from desc_text, not from an ID named after intro.
     */
    public final TextView introText;

    /**
     * Filled from summary_text.
     */
    public final TextView chapterText;

    public final TextView timeText;

    private ItemBookInfoBinding(ConstraintLayout rootLayout, AppCompatImageView coverImage, AppCompatImageView iconImage, AppCompatImageView statusImage, TextView titleText, TextView authorText, TextView introText, TextView chapterText, TextView timeText) {
        this.rootLayout = rootLayout;
        this.coverImage = coverImage;
        this.iconImage = iconImage;
        this.statusImage = statusImage;
        this.titleText = titleText;
        this.authorText = authorText;
        this.introText = introText;
        this.chapterText = chapterText;
        this.timeText = timeText;
    }

    /**
     * The shared int id is reassigned before every lookup; after a break it still holds the ID
     * that failed, which is what the message below reports.
     */
    public static ItemBookInfoBinding bind(View view) {
        int id;
        missingId: {
            id = R.id.cover_image;
            AppCompatImageView coverImage = ViewBindings.findChildViewById(view, id);
            if (coverImage == null) {
                break missingId;
            }

            id = R.id.icon_image;
            AppCompatImageView iconImage = ViewBindings.findChildViewById(view, id);
            if (iconImage == null) {
                break missingId;
            }

            id = R.id.status_image;
            AppCompatImageView statusImage = ViewBindings.findChildViewById(view, id);
            if (statusImage == null) {
                break missingId;
            }

            id = R.id.title_text;
            TextView titleText = ViewBindings.findChildViewById(view, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.author_text;
            TextView authorText = ViewBindings.findChildViewById(view, id);
            if (authorText == null) {
                break missingId;
            }

            id = R.id.desc_text;
            TextView introText = ViewBindings.findChildViewById(view, id);
            if (introText == null) {
                break missingId;
            }

            id = R.id.summary_text;
            TextView chapterText = ViewBindings.findChildViewById(view, id);
            if (chapterText == null) {
                break missingId;
            }

            id = R.id.time_text;
            TextView timeText = ViewBindings.findChildViewById(view, id);
            if (timeText == null) {
                break missingId;
            }

            return new ItemBookInfoBinding((ConstraintLayout) view, coverImage, iconImage, statusImage, titleText, authorText, introText, chapterText, timeText);
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static ItemBookInfoBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the root gets layout params fitting that container.
        // Attachment is done by hand below so the returned root is the inflated layout, not the
        // parent. attachToParent true with a null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.item_book_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
