/*
 * Moves accessibility focus onto the item at an adapter position in a list, after scrolling the
 * list if needed. Because the item view may not be laid out yet, focusListItem and
 * focusRecyclerItem start a chain of delayed attempts through scheduleFocusAttempt, and each
 * attempt looks the item up with findItemView. Three static weak maps, keyed by list view, hold
 * the shared state: the pending cancel for the latest request, whether the touch listener is
 * installed, and the time of the last touch. A new request on the same view cancels the older
 * chain, and an ACTION_DOWN on the list cancels whichever chain is pending.
 */
package com.lanterel.app;

import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 列表滚动到指定位置后，延迟重试把无障碍焦点移到该项上；用户触摸列表时取消。
 */
public final class AccessibilityFocusHelper {
    /**
     * Weak keys keep these maps from holding views alive. Each view keeps one pending cancel, and
     * a newer request cancels and replaces it.
     */
    private static final Map<View, Runnable> pendingCancels = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Marks views that already have the listener, so a later request does not install it again;
     * setOnTouchListener keeps only one listener per view, so any OnTouchListener set earlier on
     * that view is replaced.
     */
    private static final Map<View, Boolean> touchListenerInstalled = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Wall-clock milliseconds of the latest ACTION_DOWN per view, read by each attempt for its 800
     * ms check.
     */
    private static final Map<View, Long> lastTouchTimes = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Delay in ms before attempt 0, 1 and 2. Each delay counts from when the previous attempt ran,
     * so the last attempt runs about 150 + 450 + 900 = 1500 ms after the request.
     */
    private static final int[] retryDelays = {150, 450, 900};

    private static void installTouchListener(View view) {
        // put returns the earlier value, so a non-null result means the listener was already
        // installed.
        if (touchListenerInstalled.put(view, Boolean.TRUE) != null) {
            return;
        }
        view.setOnTouchListener((v, event) -> {
            // Only ACTION_DOWN counts, so a long drag records its start time once rather than on
            // every move event.
            if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastTouchTimes.put(v, System.currentTimeMillis());
                // Removing the entry before running it leaves no stale cancel behind. Running it
                // sets the chain's shared flag, so every queued attempt for this view returns
                // without acting.
                Runnable cancel = pendingCancels.remove(v);
                if (cancel != null) {
                    cancel.run();
                }
            }
            // Returning false leaves the touch unconsumed, so the list still scrolls and handles
            // clicks as usual.
            return false;
        });
    }

    /**
     * Posts one attempt and returns a cancel that sets the cancelled flag. Every retry in a chain
     * gets the same one-element array, so any cancel from that chain stops all of its later
     * attempts.
     */
    private static Runnable scheduleFocusAttempt(View target, int position, int attempt, boolean[] cancelled) {
        Runnable[] next = {null};
        Runnable focusTask = new Runnable() {
            @Override
            public void run() {
                // A cancelled attempt does nothing, and it does not schedule a retry either.
                if (!cancelled[0]) {
                    // 用户刚触摸过列表，不再抢焦点
                    Long lastTouch = lastTouchTimes.get(target);
                    // A touch that lands after the chain starts already cancels it through the
                    // listener, so this check covers a touch made shortly before the request. For
                    // example, a touch at t=1000 and an attempt at t=1500 give 500 < 800, and the
                    // chain stops.
                    if (lastTouch != null && System.currentTimeMillis() - lastTouch < 800L) {
                        // The flag is not set, so no newer request has replaced this entry (a
                        // newer request would have cancelled this chain), and the entry removed
                        // here is this chain's own.
                        pendingCancels.remove(target);
                        return;
                    }
                    View item = findItemView(target, position);
                    if (item != null) {
                        // If the item already has accessibility focus, the chain stops without
                        // acting on it again.
                        if (item.isAccessibilityFocused()) {
                            pendingCancels.remove(target);
                            return;
                        }
                        // The item is made focusable first so that requestFocus can take effect.
                        // Neither result is checked, and the chain ends after this one try at the
                        // found view.
                        item.setFocusable(true);
                        item.setFocusableInTouchMode(true);
                        item.requestFocus();
                        item.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                        pendingCancels.remove(target);
                        return;
                    }
                    // 目标项尚未布局出来，按更长的延迟重试
                    if (attempt < retryDelays.length - 1) {
                        // The retry shares the same cancelled array, so a cancel taken from any
                        // earlier step still stops it.
                        next[0] = scheduleFocusAttempt(target, position, attempt + 1, cancelled);
                    }
                }
            }
        };
        // The cancel only sets the flag. The posted task stays in the view's queue and, when it
        // runs, returns at once.
        Runnable cancel = () -> cancelled[0] = true;
        Runnable previous = pendingCancels.put(target, cancel);
        // At attempt 0 the previous entry belongs to an older request, so it is cancelled. On a
        // retry the previous entry is this chain's own cancel, and running it would stop the chain
        // itself.
        if (attempt == 0 && previous != null) {
            previous.run();
        }
        // The index is clamped to the last slot, so it stays within retryDelays.
        target.postDelayed(focusTask, retryDelays[Math.min(attempt, retryDelays.length - 1)]);
        return cancel;
    }

    /**
     * Returns a cancel for the request. A null view or a negative position gives a no-op Runnable,
     * so callers can always run the result.
     */
    public static Runnable focusListItem(AbsListView view, int position) {
        if (view != null && position >= 0) {
            int firstVisiblePosition = view.getFirstVisiblePosition();
            // The visible range is first to first + childCount - 1. With first=10 and 5 children,
            // positions 10 to 14 need no scroll, and 16 calls setSelection(16). With no children
            // the range is empty, so the list always scrolls.
            if (position < firstVisiblePosition || position > firstVisiblePosition + view.getChildCount() - 1) {
                view.setSelection(position);
            }
            installTouchListener(view);
            // The touch listener is installed before scheduling, so a touch during the first delay
            // already cancels the chain.
            return scheduleFocusAttempt(view, position, 0, new boolean[1]);
        }
        return () -> {};
    }

    public static Runnable focusRecyclerItem(RecyclerView view, int position) {
        if (view != null && position >= 0) {
            // A null holder means the position is not laid out, so the list scrolls there. The
            // attempts then wait for the layout that follows.
            if (view.findViewHolderForAdapterPosition(position) == null) {
                view.scrollToPosition(position);
            }
            installTouchListener(view);
            return scheduleFocusAttempt(view, position, 0, new boolean[1]);
        }
        return () -> {};
    }

    /**
     * Returns the item's view, or null when it is not laid out. Any view that is neither list type
     * also gives null, so its attempts run out without focusing anything.
     */
    private static View findItemView(View view, int position) {
        if (view instanceof AbsListView) {
            AbsListView listView = (AbsListView) view;
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            if (position >= firstVisiblePosition && position <= listView.getChildCount() + firstVisiblePosition - 1) {
                // Converts the adapter position into a child index: with first=10, position 12
                // maps to child 2.
                return listView.getChildAt(position - firstVisiblePosition);
            }
            return null;
        }
        if (view instanceof RecyclerView) {
            RecyclerView.ViewHolder holder = ((RecyclerView) view).findViewHolderForAdapterPosition(position);
            if (holder == null) {
                return null;
            }
            return holder.itemView;
        }
        return null;
    }
}
