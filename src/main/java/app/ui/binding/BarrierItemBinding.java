/*
 * Binds the barrier_item layout, a ConstraintLayout holding a barrier, two images and three text
 * views, into one object of typed references. inflate creates the view under an optional parent
 * and hands it to bind. bind resolves each child by id in a fixed order and throws
 * NullPointerException naming the first one absent. Only bind calls the private constructor, so
 * each public field is non-null in any instance.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.legado.app.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class BarrierItemBinding implements ViewBinding {
    private final ConstraintLayout root;

    public final Barrier barrier;

    public final ImageView imageOne;

    public final ImageView imageTwo;

    /**
     * This is the same object as the root, because bind fills it from the cast root view rather
     * than from a child lookup. It is never searched for by id, so it can never be the view
     * reported as missing.
     */
    public final ConstraintLayout container;

    public final TextView textOne;

    public final TextView textTwo;

    public final TextView textThree;

    private BarrierItemBinding(
            ConstraintLayout root, Barrier barrier,
            ImageView imageOne, ImageView imageTwo,
            ConstraintLayout container, TextView textOne,
            TextView textTwo, TextView textThree) {
        this.root = root;
        this.barrier = barrier;
        this.imageOne = imageOne;
        this.imageTwo = imageTwo;
        this.container = container;
        this.textOne = textOne;
        this.textTwo = textTwo;
        this.textThree = textThree;
    }

    @Override
    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * When attachToParent is true, parent must be non-null for addView. When it is false, parent
     * only supplies layout params and the view comes back detached.
     */
    public static BarrierItemBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here, so the inflater returns the layout's own root rather
        // than parent. bind therefore receives the right view whether or not it is attached
        // afterwards.
        View rootView = inflater.inflate(R.layout.barrier_item, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public static BarrierItemBinding bind(View rootView) {
        int id;
        // A null lookup breaks out of this block with id still set to that lookup's id, which the
        // error path below turns into a name. For example, if both images are found but text_two
        // is null, the message names barrier_item_text_two.
        missingId: {
            id = R.id.barrier_item_barrier;
            Barrier barrier = ViewBindings.findChildViewById(rootView, id);
            if (barrier == null) {
                break missingId;
            }
            id = R.id.barrier_item_image_one;
            ImageView imageOne = ViewBindings.findChildViewById(rootView, id);
            if (imageOne == null) {
                break missingId;
            }
            id = R.id.barrier_item_image_two;
            ImageView imageTwo = ViewBindings.findChildViewById(rootView, id);
            if (imageTwo == null) {
                break missingId;
            }

            // The root is cast here rather than looked up, so container and getRoot() return the
            // same ConstraintLayout. A root of any other type throws ClassCastException at this
            // point, before the text lookups run.
            ConstraintLayout container = (ConstraintLayout) rootView;

            id = R.id.barrier_item_text_one;
            TextView textOne = ViewBindings.findChildViewById(rootView, id);
            if (textOne == null) {
                break missingId;
            }
            id = R.id.barrier_item_text_two;
            TextView textTwo = ViewBindings.findChildViewById(rootView, id);
            if (textTwo == null) {
                break missingId;
            }
            id = R.id.barrier_item_text_three;
            TextView textThree = ViewBindings.findChildViewById(rootView, id);
            if (textThree == null) {
                break missingId;
            }

            return new BarrierItemBinding(
                    (ConstraintLayout) rootView,
                    barrier,
                    imageOne,
                    imageTwo,
                    container,
                    textOne,
                    textTwo,
                    textThree);
        }
        // Reached only through a break, so id is the first required view that findChildViewById
        // returned null for.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
