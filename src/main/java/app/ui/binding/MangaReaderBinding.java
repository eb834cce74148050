/*
 * Collects the views of the manga reader screen into one object built once per inflated layout.
 * These include the content frame, info bar, menu and top bar layouts, menu, delay progress bar,
 * webtoon list, left and right page labels, page buffer text and webtoon frame. Either inflate
 * overload creates activity_manga_reader and hands its root to bind. bind resolves eleven children
 * by id in declaration order and builds the binding only when every one is present. getRoot
 * returns the outer FrameLayout, which is separate from the child frame held in content.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.legado.app.R;
import io.legado.app.ui.book.manga.recyclerview.WebtoonFrame;
import io.legado.app.ui.book.manga.recyclerview.WebtoonRecyclerView;
import io.legado.app.ui.book.read.MangaMenu;
import io.legado.app.ui.widget.ReaderInfoBarView;
import io.legado.app.ui.widget.text.AccentTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class MangaReaderBinding implements ViewBinding {
  /**
   * The FrameLayout passed to bind; it is not the same view as content, which is found beneath it.
   */
  private final FrameLayout rootView;

  /**
   * Child frame with the id content, found by searching under the root rather than being the root.
   */
  public final FrameLayout content;

  public final ReaderInfoBarView infoBar;

  public final LinearLayout menuLayout;

  public final LinearLayout topBar;

  public final MangaMenu mangaMenu;

  public final ProgressBar delayProgress;

  /**
   * Found by the id recyclerView; the field name and the layout id differ, so look up recyclerView
   * in the layout when tracing this view.
   */
  public final WebtoonRecyclerView webtoonList;

  public final TextView webtoonPageLeft;

  public final TextView webtoonPageRight;

  public final AccentTextView pageBuffer;

  public final WebtoonFrame webtoonViewPager;

  private MangaReaderBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout content,
      @NonNull ReaderInfoBarView infoBar, @NonNull LinearLayout menuLayout,
      @NonNull LinearLayout topBar, @NonNull MangaMenu mangaMenu,
      @NonNull ProgressBar delayProgress, @NonNull WebtoonRecyclerView webtoonList,
      @NonNull TextView webtoonPageLeft, @NonNull TextView webtoonPageRight,
      @NonNull AccentTextView pageBuffer, @NonNull WebtoonFrame webtoonViewPager) {
    this.rootView = rootView;
    this.content = content;
    this.infoBar = infoBar;
    this.menuLayout = menuLayout;
    this.topBar = topBar;
    this.mangaMenu = mangaMenu;
    this.delayProgress = delayProgress;
    this.webtoonList = webtoonList;
    this.webtoonPageLeft = webtoonPageLeft;
    this.webtoonPageRight = webtoonPageRight;
    this.pageBuffer = pageBuffer;
    this.webtoonViewPager = webtoonViewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MangaReaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Form with no parent: the root gets no parent-derived layout params and is never attached, so
    // the caller must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MangaReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, so the view returned is the reader's own FrameLayout root and
    // not a parent; attaching is a separate step, done only when asked.
    View root = inflater.inflate(R.layout.activity_manga_reader, parent, false);
    // With attachToParent true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MangaReaderBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so the throw below can name whichever id failed.
    int id;
    // Each of the eleven checks either continues or breaks out. The first null ends the search,
    // and ids after it are never looked up.
    missingId: {
      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.info_bar;
      ReaderInfoBarView infoBar = ViewBindings.findChildViewById(rootView, id);
      if (infoBar == null) {
        break missingId;
      }

      id = R.id.menu_layout;
      LinearLayout menuLayout = ViewBindings.findChildViewById(rootView, id);
      if (menuLayout == null) {
        break missingId;
      }

      id = R.id.top_bar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.manga_menu;
      MangaMenu mangaMenu = ViewBindings.findChildViewById(rootView, id);
      if (mangaMenu == null) {
        break missingId;
      }

      id = R.id.delay_progress;
      ProgressBar delayProgress = ViewBindings.findChildViewById(rootView, id);
      if (delayProgress == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      WebtoonRecyclerView webtoonList = ViewBindings.findChildViewById(rootView, id);
      if (webtoonList == null) {
        break missingId;
      }

      id = R.id.webtoon_page_left;
      TextView webtoonPageLeft = ViewBindings.findChildViewById(rootView, id);
      if (webtoonPageLeft == null) {
        break missingId;
      }

      id = R.id.webtoon_page_right;
      TextView webtoonPageRight = ViewBindings.findChildViewById(rootView, id);
      if (webtoonPageRight == null) {
        break missingId;
      }

      id = R.id.page_buffer;
      AccentTextView pageBuffer = ViewBindings.findChildViewById(rootView, id);
      if (pageBuffer == null) {
        break missingId;
      }

      id = R.id.webtoon_view_pager;
      WebtoonFrame webtoonViewPager = ViewBindings.findChildViewById(rootView, id);
      if (webtoonViewPager == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout. Any other root type throws
      // ClassCastException here, after all children were found.
      return new MangaReaderBinding((FrameLayout) rootView, content, infoBar, menuLayout, topBar,
          mangaMenu, delayProgress, webtoonList, webtoonPageLeft, webtoonPageRight, pageBuffer,
          webtoonViewPager);
    }
    // Example: if the first ten lookups succeed and webtoon_view_pager is absent, id still holds
    // R.id.webtoon_view_pager, and that resource name goes into the exception message.
    String resourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }

}
