/*
 * Binds the recycler_title layout, a ConstraintLayout root holding a recycler view and a title
 * bar. Both inflate overloads lead to bind, which is also callable directly on an existing view.
 * bind checks the two children in order and throws with the name of the first absent id.
 */
package app.ui.binding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.TitleBar;

/**
 * Binds to the Recycler View with Title Bar layout.
 */
public final class RecyclerTitleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TitleBar titleBar;

  /**
   * Only called from bind with two verified non-null views.
   */
  private RecyclerTitleBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerView, @NonNull TitleBar titleBar) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.titleBar = titleBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerTitleBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate: no parent, no layout params from a parent, and no attachment.
    return inflate(inflater, null, false);
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static RecyclerTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup target, boolean attachToTarget) {
    // Attachment is kept out of the inflate call and done manually, so the returned root is the
    // layout root itself rather than target.
    View root = inflater.inflate(R.layout.recycler_title, target, /* attachToRoot= */ false);
    if (attachToTarget) {
      target.addView(root);
    }
    return bind(root);
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static RecyclerTitleBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup that returns null exits this block, leaving id set to the one that failed.
    missingId : {
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.title_bar;
      TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      // Assumes the root is a ConstraintLayout; another root type throws on the cast.
      return new RecyclerTitleBinding((ConstraintLayout) rootView, recyclerView, titleBar);
    }
    // If recycler_view is missing, title_bar is never checked and the message names recycler_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
