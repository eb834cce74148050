/*
 * Binds a book detail item laid out in a ConstraintLayout with a cover, a side icon, a loading
 * spinner and several text fields. bind is the only way to build it. It resolves eleven child
 * views by ID in declaration order, stops at the first absent one and throws with that view's
 * resource name. No inflate method exists, so the layout is inflated by the caller and its root
 * passed in. Several fields are filled from IDs with different names, so anyone editing the layout
 * must check the ID each field is read from in bind rather than go by the field name.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.anima.RotateLoading;
import io.legado.app.ui.widget.text.AccentTextView;

public final class ItemBookDetailBinding implements ViewBinding {

    private final ConstraintLayout rootLayout;

    /**
     * Child ConstraintLayout looked up by content_layout, distinct from the root view held in
     * rootLayout.
     */
    public final ConstraintLayout contentLayout;

    public final ImageView coverImage;

    public final ImageView iconImage;

    public final RotateLoading loading;

    public final TextView nameText;

    public final TextView authorText;

    public final TextView timeText;

    public final AccentTextView latestText;

    public final TextView summaryText;

    public final AccentTextView tagText;

    public final TextView countText;

    private ItemBookDetailBinding(ConstraintLayout rootLayout, ConstraintLayout contentLayout, ImageView coverImage, ImageView iconImage, RotateLoading loading, TextView nameText, TextView authorText, TextView timeText, AccentTextView latestText, TextView summaryText, AccentTextView tagText, TextView countText) {
        this.rootLayout = rootLayout;
        this.contentLayout = contentLayout;
        this.coverImage = coverImage;
        this.iconImage = iconImage;
        this.loading = loading;
        this.nameText = nameText;
        this.authorText = authorText;
        this.timeText = timeText;
        this.latestText = latestText;
        this.summaryText = summaryText;
        this.tagText = tagText;
        this.countText = countText;
    }

    public static ItemBookDetailBinding bind(View view) {
        int id;
        missingId: {
            id = R.id.content_layout;
            ConstraintLayout contentLayout = ViewBindings.findChildViewById(view, id);
            if (contentLayout == null) {
                break missingId;
            }

            id = R.id.icon;
            // coverImage is read from the view with ID icon, while iconImage below comes from
            // side_icon.
            ImageView coverImage = ViewBindings.findChildViewById(view, id);
            if (coverImage == null) {
                break missingId;
            }

            id = R.id.side_icon;
            ImageView iconImage = ViewBindings.findChildViewById(view, id);
            if (iconImage == null) {
                break missingId;
            }

            id = R.id.rotate_loading_info;
            RotateLoading loading = ViewBindings.findChildViewById(view, id);
            if (loading == null) {
                break missingId;
            }

            id = R.id.title_text;
            TextView nameText = ViewBindings.findChildViewById(view, id);
            if (nameText == null) {
                break missingId;
            }

            id = R.id.sub_text;
            // authorText comes from sub_text and timeText from info_text; the order of these
            // lookups decides which ID is reported when several are absent.
            TextView authorText = ViewBindings.findChildViewById(view, id);
            if (authorText == null) {
                break missingId;
            }

            id = R.id.info_text;
            TextView timeText = ViewBindings.findChildViewById(view, id);
            if (timeText == null) {
                break missingId;
            }

            id = R.id.latest_text;
            AccentTextView latestText = ViewBindings.findChildViewById(view, id);
            if (latestText == null) {
                break missingId;
            }

            id = R.id.summary_text;
            TextView summaryText = ViewBindings.findChildViewById(view, id);
            if (summaryText == null) {
                break missingId;
            }

            id = R.id.status_text;
            // tagText is filled from status_text and countText from detail_text.
            AccentTextView tagText = ViewBindings.findChildViewById(view, id);
            if (tagText == null) {
                break missingId;
            }

            id = R.id.detail_text;
            TextView countText = ViewBindings.findChildViewById(view, id);
            if (countText == null) {
                break missingId;
            }

            // Casting the root to ConstraintLayout throws ClassCastException if bind is given a
            // view of another type.
            return new ItemBookDetailBinding((ConstraintLayout) view, contentLayout, coverImage, iconImage, loading, nameText, authorText, timeText, latestText, summaryText, tagText, countText);
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
