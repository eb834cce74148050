/*
 * Binds the tab_pager layout, a LinearLayout root containing a tab layout, a title bar and a view
 * pager. The no-argument-parent inflate delegates to the full overload, which inflates, optionally
 * attaches, and calls bind. bind resolves the three children in order and throws with the name of
 * the first missing id. Connecting the tabs to the pager is left to the caller.
 */
package app.ui.binding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.legado.app.R;
import io.legado.app.ui.widget.TitleBar;

/**
 * Binds to the tabs and pager layout.
 */
public final class TabPagerBinding2 implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TitleBar titleBar;

  @NonNull
  public final ViewPager viewPager;

  /**
   * Private; only bind constructs instances, after all three lookups succeed.
   */
  private TabPagerBinding2(@NonNull LinearLayout rootView, @NonNull TabLayout tabLayout,
      @NonNull TitleBar titleBar, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.tabLayout = tabLayout;
    this.titleBar = titleBar;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabPagerBinding2 inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent for layout params.
    return inflate(inflater, null, false);
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static TabPagerBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup target, boolean attachToTarget) {
    // The inflater is told not to attach. When attachToTarget is true, target must be non-null so
    // that addView below can run.
    View root = inflater.inflate(R.layout.tab_pager, target, /* attachToRoot= */ false);
    if (attachToTarget) {
      target.addView(root);
    }
    return bind(root);
  }

  @SuppressLint("NonConstantResourceId")
  @NonNull
  public static TabPagerBinding2 bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of this block, and id then identifies it for the exception.
    missingId : {
      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.title_bar;
      TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root.
      return new TabPagerBinding2((LinearLayout) rootView, tabLayout, titleBar, viewPager);
    }
    // If both title_bar and view_pager are missing, the message names title_bar, because it is
    // checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
