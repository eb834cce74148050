/*
 * Shows a dark overlay with a title bar and a scrolling list of text rows. It is attached over the
 * activity's content frame and filled through setItems or updateItems. isModernMode picks the
 * behavior on each event. In modern mode, rows are ordinary clickable, accessibility-focusable
 * views and the platform routes touches. In legacy mode, dispatchTouchEvent swallows every touch,
 * and handleLegacyTouch turns flicks, drags, double taps and holds into focus moves and clicks on
 * focusIndex. updateItems reuses row views and keeps the highlighted row or the
 * accessibility-focused label in place across list changes.
 */
package com.lanterel.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ListMenuView extends FrameLayout {

    /**
     * Shared by every instance and read through isModernMode on each event, so changing it alters
     * existing menus too; the title's focusability is set only at construction.
     */
    public static boolean modernUiEnabled = true;

    public interface MenuListener {
        void onFocusChanged(int index, boolean bySwipe);

        void onItemClick(int index);
    }

    public interface MenuHoldListener {
        void onHoldStart(int index);

        void onHoldCancel(int index);

        void onHoldRelease(int index);
    }

    /**
     * Holds the title above the scroll view; updateLayoutSize swaps its layout params between
     * full-screen and centered.
     */
    private final LinearLayout panel;
    private final ScrollView scrollView;
    private final LinearLayout rowContainer;
    private final TextView titleView;
    private MenuListener listener;
    /**
     * Set once a legacy touch has been held past the 600 ms timer; while set, move, up and cancel
     * end the hold instead of swiping or tapping.
     */
    private boolean holdTriggered = false;
    private MenuHoldListener holdListener;
    /**
     * Row whose touches go to onRowTouch as press-and-hold; -1 matches no row, since row indices
     * start at 0.
     */
    private int holdRow = -1;
    /**
     * True between a hold row's down and the first of move-past-slop, up or cancel, so each hold
     * reports exactly one cancel or release.
     */
    private boolean holdArmed = false;

    private float holdDownX;
    private float holdDownY;
    /**
     * Distance in pixels (22 dp) beyond which a press stops counting as a tap or hold; set by
     * loadSizes.
     */
    private float moveSlop;
    /**
     * Delayed onHoldTimeout callback posted on each legacy down; null when none is waiting.
     */
    private Runnable pendingHold;

    /**
     * Fixed pixel height of every row, also used to map touch y and scroll offsets to row indices.
     */
    private int rowHeight = 0;
    /**
     * After updateItems, entry i shows items.get(i) and its listeners report index i.
     */
    private final List<TextView> rowViews = new ArrayList<>();
    private final List<String> items = new ArrayList<>();
    /**
     * Row index and text that accessibility focus last landed on, so updateItems and
     * announceFocusedRow can put focus back on that label; -1 means none.
     */
    private int pendingFocus = -1;
    private String pendingLabel = null;
    /**
     * Row count at the last modern-mode layout pass, letting updateItems skip updateLayoutSize
     * when the count is unchanged; -1 forces the first pass.
     */
    private int lastRowCount = -1;
    private String title = "";
    /**
     * Highlighted row in legacy mode; legacy double-tap clicks are reported for this index.
     */
    private int focusIndex = 0;
    /**
     * Row that focusIndex falls back to when a list is loaded without another anchor; never
     * negative.
     */
    private int focusStart = 0;
    /**
     * True when the user moved to row 0 explicitly, so a later refresh keeps row 0 instead of
     * jumping to focusStart.
     */
    private boolean startPinned = false;

    private boolean compact = false;

    /**
     * Time, focused row and position captured at a legacy down; swipe and tap checks in move and
     * up are measured against them.
     */
    private long downTime;
    private int downIndex;
    private boolean swipeHandled;

    /**
     * Set once a slow drag starts moving the highlight with the finger; it blocks a later flick,
     * and the up then counts as a tap only if it qualifies as a select-up.
     */
    private boolean scrollHandled;

    private float downX;

    private float downY;
    /**
     * Set when a down completes a double tap; while set, moves are ignored and the next up only
     * clears it.
     */
    private boolean longPressFired;
    /**
     * Drag thresholds: shortSlop (10 dp) counts only after 60 ms, and longSlop (26 dp) counts at
     * once.
     */
    private float shortSlop;
    private float longSlop;
    private boolean ignoreTouch = false;
    /**
     * Set when a down lands within 700 ms of an activating double tap; its up only re-highlights,
     * so a rapid third tap does not click again.
     */
    private boolean reselectPending = false;
    /**
     * True from a legacy down until up or cancel; it stops list refreshes from scrolling under the
     * finger and lets onHoldTimeout ignore a timer that outlived its touch.
     */
    private boolean touchActive = false;
    /**
     * Time of the last up that counted as a tap; -1 when the next down cannot complete a double
     * tap.
     */
    private long lastTapTime = -1;
    /**
     * Time of the last activating double tap, used for the 700 ms reselect window; 0 means none
     * yet.
     */
    private long lastDoubleTapTime = 0;
    private boolean legacyUi = false;

    public ListMenuView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;

        // Rounded to the nearest pixel: at density 3.0, 40 * 3 + 0.5 = 120.5 gives 120.
        rowHeight = (int) (40 * density + 0.5f);
        setBackgroundColor(0xE6000000);
        // Clickable so touches that no row takes are consumed by the overlay rather than reaching
        // views beneath it.
        setClickable(true);

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        titleView = new TextView(context);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(18);
        int hPad = (int) (12 * density);
        int vPad = (int) (10 * density);
        titleView.setPadding(hPad, vPad, hPad, vPad);
        titleView.setBackgroundColor(0xFF1B3A5C);
        // Only modern mode makes the title reachable as an accessibility heading; API 28 is the
        // first level with setAccessibilityHeading.
        if (isModernMode()) {
            titleView.setFocusable(true);
            if (Build.VERSION.SDK_INT >= 28) titleView.setAccessibilityHeading(true);
        }
        panel.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        // Weight 1 lets the list take the height left under the title in full-screen mode; compact
        // mode replaces these params.
        panel.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

        rowContainer = new LinearLayout(context);
        rowContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rowContainer, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        loadSizes();
    }

    private boolean isModernMode() {
        return modernUiEnabled && !legacyUi;
    }

    /**
     * Builds the row at position index from items, so items must already hold that entry. The
     * index is captured in each listener and stays fixed for the row's life, while updateItems
     * refreshes its text separately.
     */
    private void addRow(final int index) {
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (10 * density);

        final TextView row = new RowTextView(context);
        row.setText(items.get(index));
        row.setTextColor(0xFFFFFFFF);
        row.setTextSize(16);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Legacy mode leaves rows unclickable because dispatchTouchEvent never passes touches down
        // to them.
        if (isModernMode()) {
            row.setClickable(true);
            row.setOnClickListener(v -> onRowClick(index, v));
        }
        // Set in both modes, but legacy touches never reach rows, so only modern mode calls
        // onRowTouch.
        row.setOnTouchListener((v, ev) -> onRowTouch(index, v, ev));

        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            // Reports every row to accessibility services as a focusable, clickable button,
            // whatever the mode.
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setFocusable(true);
                info.setClickable(true);
                info.setClassName(Button.class.getName());
            }

            // Remembers which row and label accessibility focus landed on, for updateItems to
            // follow later. A click goes straight to the listener and returns without calling
            // super, so the row's own click listener does not also run for that action.
            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                    pendingFocus = index;
                    pendingLabel = index < items.size() ? items.get(index) : null;
                }
                if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                    if (listener != null) listener.onItemClick(index);
                    return true;
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });

        // The fixed height keeps each row at index * rowHeight, which rowAt and highlightRow rely
        // on.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
        rowContainer.addView(row, params);
        rowViews.add(row);
    }

    /**
     * Compact mode centers a panel 72% of the screen wide and sizes the list to its rows, capped
     * at 62% of the screen height; 10 rows of 120 px on a 1920 px screen give min(1200, 1190) =
     * 1190. Otherwise the panel fills the overlay and the list takes the remaining height by
     * weight.
     */
    private void updateLayoutSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (compact) {
            int width = (int) (metrics.widthPixels * 0.72f);
            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            panel.setLayoutParams(panelParams);

            LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
            scrollParams.weight = 0;
            // At least one row, so an empty list keeps one row's height instead of collapsing to
            // zero.
            int rows = Math.max(rowViews.size(), 1);
            int contentHeight = rows * rowHeight;
            int maxHeight = (int) (metrics.heightPixels * 0.62f);
            scrollParams.height = Math.min(contentHeight, maxHeight);
            scrollView.setLayoutParams(scrollParams);
        } else {
            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            panel.setLayoutParams(panelParams);

            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
            scrollView.setLayoutParams(scrollParams);
        }
    }

    private void cancelPendingHold() {
        if (pendingHold != null) {
            removeCallbacks(pendingHold);
            pendingHold = null;
        }
    }

    /**
     * Acts only in legacy mode. It clamps target to the list, ignores a move to the row already
     * focused, and pins row 0 when it is chosen so refreshes keep it. The listener hears only real
     * changes.
     */
    private void selectRow(int target, boolean bySwipe) {
        if (isModernMode()) return;
        int count = items.size();
        if (count <= 0) return;
        if (target < 0) target = 0;
        if (target >= count) target = count - 1;
        if (target == focusIndex) return;
        focusIndex = target;
        startPinned = (target == 0);
        refocusRow(target);
        if (listener != null) listener.onFocusChanged(target, bySwipe);
    }

    /**
     * Turns raw legacy gestures into menu actions: a quick flick moves focus one row with
     * wraparound, and a slower drag makes the highlight follow the finger. A tap highlights, a
     * second tap within 350 ms clicks the focused row, and holding 600 ms without moving starts a
     * hold. Raw screen coordinates keep slop distances unaffected by scrolling.
     */
    private void handleLegacyTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                long now = System.currentTimeMillis();
                // A down within 700 ms of an activating double tap only re-highlights on up, and
                // it cannot start another double tap.
                if (lastDoubleTapTime > 0 && now - lastDoubleTapTime < 700) {
                    reselectPending = true;
                    ignoreTouch = false;
                    lastTapTime = -1;
                } else {
                    reselectPending = false;
                    ignoreTouch = false;
                    // A second tap shortly after the first activates the focused row
                    if (lastTapTime > 0 && now - lastTapTime <= 350) {
                        lastTapTime = -1;
                        lastDoubleTapTime = now;
                        // Marks this touch as spent, so its moves and up are ignored.
                        longPressFired = true;
                        try { SoundManager.getInstance(getContext()).playDraw(); } catch (Throwable ignored) {}
                        Haptics.vibrateGameTouch(getContext());
                        if (listener != null) listener.onItemClick(focusIndex);
                        // Returns before the down is recorded or a hold timer is posted, so this
                        // touch cannot also swipe, drag or hold.
                        return;
                    }
                }
                downX = ev.getRawX();
                downY = ev.getRawY();
                downTime = now;
                downIndex = focusIndex;
                swipeHandled = false;
                scrollHandled = false;
                longPressFired = false;
                touchActive = true;
                // Any timer left from an earlier touch is dropped before the new one is posted, so
                // at most one hold timer is pending.
                cancelPendingHold();
                holdTriggered = false;
                pendingHold = this::onHoldTimeout;
                postDelayed(pendingHold, 600);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (ignoreTouch || longPressFired) break;
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                float dist = (float) Math.hypot(dx, dy);
                // Once a hold has started, moving past moveSlop cancels it instead of swiping or
                // dragging on that event.
                if (holdTriggered) {
                    if (dist >= moveSlop) {
                        holdTriggered = false;
                        if (holdListener != null) holdListener.onHoldCancel(focusIndex);
                    }
                    break;
                }
                long dt = System.currentTimeMillis() - downTime;
                if (swipeHandled) break;
                // Moving past moveSlop before 600 ms drops the hold timer.
                if (pendingHold != null && dist >= moveSlop) cancelPendingHold();
                // A flick must reach moveSlop within 240 ms and before any drag began; otherwise
                // the move is checked as a drag.
                if (!scrollHandled && dt > 0 && dt <= 240 && dist >= moveSlop) {
                    // A quick flick moves the focus one row, wrapping around
                    float absDx = Math.abs(dx);
                    float absDy = Math.abs(dy);
                    float major = Math.max(absDx, absDy);
                    float minor = Math.min(absDx, absDy);
                    // Rejects diagonals: the smaller axis may be at most 70% of the larger. With
                    // dx 30, dy 20 passes (20 <= 21), while dx 30, dy 25 does not. A rejected
                    // flick neither moves focus nor starts a drag on this event.
                    if (minor <= major * 0.7f) {
                        int direction;
                        if (absDx >= absDy) {
                            // Right or down moves to the next row; left or up moves to the
                            // previous one.
                            direction = dx > 0 ? 1 : -1;
                        } else {
                            direction = dy > 0 ? 1 : -1;
                        }
                        int count = items.size();
                        if (count > 0) {
                            // Adding count before the final modulo makes a negative step wrap:
                            // with count 5, focus 0 and direction -1, ((-1 % 5) + 5) % 5 = 4.
                            int target = ((focusIndex + direction) % count + count) % count;
                            selectRow(target, true);
                        }
                        // Only one flick per touch; later moves are ignored.
                        swipeHandled = true;
                        // A flick never counts as the first tap of a double tap.
                        lastTapTime = -1;
                        break;
                    }
                } else {
                    // A drag starts after 60 ms once the finger has moved shortSlop, or at once
                    // past longSlop; from then on the highlight follows the row under the finger.
                    boolean dragging = (dt > 60 && dist >= shortSlop) || (dist >= longSlop);
                    if (dragging) {
                        scrollHandled = true;
                        int index = rowAt(ev.getY());
                        selectRow(index, false);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                touchActive = false;
                cancelPendingHold();
                if (ignoreTouch) {
                    ignoreTouch = false;
                    break;
                }
                // Checks run in order: an ended hold, a reselect tap, a spent double tap, then a
                // finished flick; only what remains can count as a tap.
                if (holdTriggered) {
                    holdTriggered = false;
                    if (holdListener != null) holdListener.onHoldRelease(focusIndex);
                    break;
                }
                if (reselectPending) {
                    reselectPending = false;
                    refocusRow(focusIndex);
                    break;
                }
                if (longPressFired) {
                    longPressFired = false;
                    break;
                }
                if (swipeHandled) break;
                float dist = (float) Math.hypot(ev.getRawX() - downX, ev.getRawY() - downY);
                long dt = System.currentTimeMillis() - downTime;
                // A drag that never left its starting row, moved less than moveSlop and lasted
                // under 300 ms still counts as a tap.
                boolean isSelectUp = scrollHandled && downIndex == focusIndex && dist < moveSlop && dt < 300;
                if (!scrollHandled || isSelectUp) {
                    // touchActive was cleared above, so this also scrolls the row into view; the
                    // recorded time lets a down within 350 ms complete a double tap.
                    highlightRow(focusIndex, !touchActive);
                    lastTapTime = System.currentTimeMillis();
                } else {
                    lastTapTime = -1;
                }
                break;
            }
            // Cancel ends any hold, resets the tap flags, then restores the highlight and scrolls
            // it into view.
            case MotionEvent.ACTION_CANCEL: {
                touchActive = false;
                cancelPendingHold();
                if (holdTriggered) {
                    holdTriggered = false;
                    if (holdListener != null) holdListener.onHoldCancel(focusIndex);
                }
                reselectPending = false;
                ignoreTouch = false;
                longPressFired = false;
                refocusRow(focusIndex);
                break;
            }
        }
    }

    private void refocusRow(int index) {
        highlightRow(index, true);
    }

    /**
     * Paints only row index and clears the rest. When scroll is set, it scrolls the least amount
     * that brings the row fully into view. With 120 px rows, index 5 spans 600 to 720, so a 500 px
     * view at scroll 0 moves to 220. Does nothing in modern mode.
     */
    private void highlightRow(int index, boolean scroll) {
        if (isModernMode()) return;
        for (int i = 0; i < rowViews.size(); i++) {
            TextView view = rowViews.get(i);
            view.setBackgroundColor(i == index ? 0xFF2E6B4F : 0x00000000);
        }
        if (!scroll || index < 0 || index >= rowViews.size()) return;
        int top = index * rowHeight;
        int bottom = top + rowHeight;
        int scrollTop = scrollView.getScrollY();
        int scrollBottom = scrollTop + scrollView.getHeight();
        if (top < scrollTop) {
            scrollView.smoothScrollTo(0, top);
        } else if (bottom > scrollBottom) {
            scrollView.smoothScrollTo(0, bottom - scrollView.getHeight());
        }
    }

    /**
     * Converts the slop distances from dp to pixels once, at construction.
     */
    private void loadSizes() {
        float density = getResources().getDisplayMetrics().density;
        moveSlop = density * 22f;
        shortSlop = density * 10f;
        longSlop = density * 26f;
    }

    /**
     * Compares labels with every run of digits replaced by one '#', so 'Round 3' and 'Round 12'
     * match as the same shape; null never matches.
     */
    private static boolean sameShapeText(String a, String b) {
        if (a == null || b == null) return false;
        return a.replaceAll("\\d+", "#").equals(b.replaceAll("\\d+", "#"));
    }

    /**
     * Maps a y in this view's coordinates to a row: subtract the panel top and title height, add
     * the scroll offset, divide by rowHeight, then clamp. With a 100 px title, 120 px rows and no
     * scroll, y 350 gives (350 - 100) / 120 = 2. An empty list yields 0.
     */
    private int rowAt(float y) {
        int count = items.size();
        if (count <= 0 || rowHeight <= 0) return 0;
        int index = ((int) y - panel.getTop() + scrollView.getScrollY() - titleView.getHeight()) / rowHeight;
        if (index < 0) index = 0;
        if (index >= count) index = count - 1;
        return index;
    }

    private void onRowClick(int index, View v) {
        if (listener != null) listener.onItemClick(index);
    }

    /**
     * Gives the hold row press-and-hold handling instead of a click, since returning true keeps
     * its click listener from firing. Other rows, or no hold listener, return false so normal
     * clicks proceed. Moving more than moveSlop on either axis cancels the hold once, and up
     * releases it if it is still armed.
     */
    private boolean onRowTouch(int index, View v, MotionEvent event) {
        if (holdListener == null || index != holdRow) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                holdArmed = true;
                holdDownX = event.getRawX();
                holdDownY = event.getRawY();
                Haptics.vibrateGameTouch(getContext());
                holdListener.onHoldStart(index);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (holdArmed) {
                    boolean moved = Math.abs(event.getRawX() - holdDownX) > moveSlop
                            || Math.abs(event.getRawY() - holdDownY) > moveSlop;
                    if (moved) {
                        holdArmed = false;
                        holdListener.onHoldCancel(index);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (holdArmed) {
                    holdArmed = false;
                    holdListener.onHoldRelease(index);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (holdArmed) {
                    holdArmed = false;
                    holdListener.onHoldCancel(index);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Clears pendingHold because the callback has run, then starts a hold only if the finger is
     * still down and the touch has not become a swipe, drag or double tap.
     */
    private void onHoldTimeout() {
        pendingHold = null;
        if (!touchActive || swipeHandled || scrollHandled || longPressFired) return;
        holdTriggered = true;
        if (holdListener != null) holdListener.onHoldStart(focusIndex);
    }

    /**
     * Re-sends the accessibility-focused event for the last focused row 120 ms later, only if that
     * row is still attached, and refreshes pendingLabel from the current items. Acts only in
     * modern mode while the overlay is shown.
     */
    public void announceFocusedRow() {
        if (!isModernMode() || getParent() == null) return;
        if (pendingFocus < 0 || pendingFocus >= rowViews.size()) return;
        final View target = rowViews.get(pendingFocus);
        if (pendingFocus < items.size()) pendingLabel = items.get(pendingFocus);
        target.postDelayed(() -> {
            if (target.getParent() != null) target.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        }, 120);
    }

    /**
     * Same as updateItems without preserving focus.
     */
    public void setItems(String title, List<String> newItems) {
        updateItems(title, newItems, false);
    }

    /**
     * Replaces the title and items while reusing row views: surplus rows are removed from the end,
     * missing ones are appended, and changed texts are rewritten. Focus then either returns to a
     * start row or follows the same label.
     */
    public void updateItems(String title, List<String> newItems, boolean preserveFocus) {
        boolean showing = getParent() != null;
        int anchorFocus = focusIndex;
        // Captured before items is cleared, since the old label is unreachable afterwards.
        String anchorLabel = (anchorFocus >= 0 && anchorFocus < items.size()) ? items.get(anchorFocus) : null;
        this.title = title == null ? "" : title;
        items.clear();
        if (newItems != null) items.addAll(newItems);
        if (!this.title.equals(titleView.getText().toString())) titleView.setText(this.title);
        while (rowViews.size() > items.size()) {
            rowContainer.removeView(rowViews.remove(rowViews.size() - 1));
        }
        while (rowViews.size() < items.size()) {
            // addRow reads items, so rows are added only after items has been refilled.
            addRow(rowViews.size());
        }
        for (int i = 0; i < rowViews.size(); i++) {
            String newText = items.get(i);
            RowTextView row = (RowTextView) rowViews.get(i);
            String oldText = row.getText().toString();
            if (!newText.equals(oldText)) {
                // A label that changed only its digits has its next text-changed accessibility
                // event dropped by RowTextView.
                row.suppressFocus = sameShapeText(oldText, newText);
                row.setText(newText);
            }
        }
        // Modern mode draws no highlight. It resets focusIndex to focusStart, clamped to the last
        // row, and recomputes the layout only when the row count changed.
        if (isModernMode()) {
            for (int i = 0; i < rowViews.size(); i++) rowViews.get(i).setBackgroundColor(0x00000000);
            int max = Math.max(0, rowViews.size() - 1);
            focusIndex = Math.min(focusStart, max);
            startPinned = false;
            if (rowViews.size() != lastRowCount) {
                updateLayoutSize();
                lastRowCount = rowViews.size();
            }
            // When the overlay is not yet shown or focus should be preserved, it sets the pane
            // title on API 28 and above and sends accessibility focus to the start row after 150
            // ms, skipped if that row has been detached by then.
            if ((preserveFocus || !showing) && !rowViews.isEmpty() && focusIndex < rowViews.size()) {
                if (Build.VERSION.SDK_INT >= 28) setAccessibilityPaneTitle(this.title.isEmpty() ? null : this.title);
                final View target = rowViews.get(focusIndex);
                pendingFocus = focusIndex;
                pendingLabel = items.get(focusIndex);
                target.postDelayed(() -> {
                    if (target.getParent() != null) target.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                }, 150);
            } else if (!preserveFocus && pendingFocus >= 0 && pendingFocus < rowViews.size() && pendingLabel != null) {
                // Keep accessibility focus on the same label if it moved to another row
                TextView cur = rowViews.get(pendingFocus);
                if (!cur.getText().toString().equals(pendingLabel)) {
                    int target = -1;
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).equals(pendingLabel) && i != pendingFocus) { target = i; break; }
                    }
                    if (target >= 0) {
                        final View view = rowViews.get(target);
                        pendingFocus = target;
                        view.post(() -> view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED));
                    } else {
                        // The label is gone from the list, so it is no longer followed.
                        pendingLabel = null;
                    }
                }
            }
        } else {
            // Preserving focus returns the highlight to focusStart.
            if (preserveFocus) {
                focusIndex = Math.min(focusStart, Math.max(0, rowViews.size() - 1));
                startPinned = false;
                highlightRow(focusIndex, !touchActive);
            } else if (touchActive && scrollHandled) {
                if (focusIndex >= rowViews.size()) focusIndex = Math.max(0, rowViews.size() - 1);
                highlightRow(focusIndex, false);
            } else {
                // Otherwise the highlight follows the old row's label: B at row 1 in [A, B, C]
                // stays on B when the list becomes [X, B, C, D]. Failing that, it keeps a valid
                // old index above 0 or moves to the last row if the list shrank past it. It stays
                // on 0 if row 0 was pinned, or else falls back to focusStart.
                boolean done = false;
                if (anchorLabel != null) {
                    int found = -1;
                    for (int i = 0; i < items.size(); i++) if (items.get(i).equals(anchorLabel)) { found = i; break; }
                    if (found >= 0) {
                        // Finding the label at row 0 leaves startPinned as it was.
                        if (found > 0) startPinned = false;
                        focusIndex = found;
                        highlightRow(focusIndex, !touchActive);
                        done = true;
                    }
                }
                if (!done) {
                    if (anchorFocus > 0 && anchorFocus < rowViews.size()) {
                        focusIndex = anchorFocus;
                    } else if (!rowViews.isEmpty()) {
                        if (anchorFocus >= rowViews.size()) {
                            focusIndex = rowViews.size() - 1;
                        } else if (anchorFocus == 0 && startPinned) {
                            focusIndex = 0;
                        } else {
                            focusIndex = Math.min(focusStart, rowViews.size() - 1);
                            startPinned = false;
                        }
                    }
                    if (!rowViews.isEmpty()) highlightRow(focusIndex, !touchActive);
                }
            }
            // With focus at the top and no finger down, the list returns to its start.
            if (focusIndex <= 0 && !touchActive) scrollView.scrollTo(0, 0);
            updateLayoutSize();
        }
    }

    /**
     * Adds the overlay at most once, filling the activity's content frame, found through the
     * Activity window or else this view's root. Logs whether attaching succeeded.
     */
    public void attachToContent() {
        if (getParent() != null) return;
        Context context = getContext();
        ViewGroup content = null;
        if (context instanceof Activity) {
            content = ((Activity) context).getWindow().findViewById(android.R.id.content);
        }
        if (content == null) {
            View root = getRootView();
            if (root != this && root instanceof ViewGroup) {
                content = root.findViewById(android.R.id.content);
            }
        }
        if (content != null) {
            content.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            updateLayoutSize();
            Log.d("DdzList", "ListMenuView attached items=" + items.size() + " title=" + this.title + " contentChildren=" + content.getChildCount());
        } else {
            Log.e("DdzList", "ListMenuView attach FAILED: no android.R.id.content");
        }
    }

    /**
     * In legacy mode every touch is consumed here and never reaches the rows or the scroll view,
     * so the list scrolls only through highlightRow.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isModernMode()) return super.dispatchTouchEvent(ev);
        handleLegacyTouch(ev);
        return true;
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    /**
     * Ends any pending or active legacy hold with a cancel before detaching, so the hold listener
     * is not left with an open hold.
     */
    public void dismiss() {
        cancelPendingHold();
        if (holdTriggered) {
            holdTriggered = false;
            if (holdListener != null) holdListener.onHoldCancel(focusIndex);
        }
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }

    /**
     * Hiding removes the whole overlay from accessibility; showing it again re-announces the last
     * focused row.
     */
    public void setA11yHidden(boolean hidden) {
        setImportantForAccessibility(hidden ? IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        if (!hidden) announceFocusedRow();
    }

    /**
     * Takes effect on the next updateLayoutSize call, made from attachToContent or updateItems.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /**
     * Negative starts are clamped to 0.
     */
    public void setFocusStart(int start) {
        this.focusStart = Math.max(0, start);
    }

    public void setHoldListener(MenuHoldListener l) {
        this.holdListener = l;
    }

    public void setHoldRow(int index) {
        this.holdRow = index;
    }

    public void setLegacyUi(boolean legacyUi) {
        this.legacyUi = legacyUi;
    }

    public void setListener(MenuListener l) {
        this.listener = l;
    }

    public boolean isAttached() {
        return getParent() != null;
    }

    /**
     * Wraps around both ends: with count 4, focus 0 and delta -1, the target is 3. Like selectRow,
     * it acts only in legacy mode.
     */
    public void moveFocus(int delta) {
        int count = items.size();
        if (count <= 0) return;
        int target = (focusIndex + delta) % count;
        if (target < 0) target += count;
        selectRow(target, false);
    }

    /**
     * Row text view that can drop one text-changed accessibility event, armed by updateItems
     * through suppressFocus.
     */
    private static final class RowTextView extends TextView {
        boolean suppressFocus = false;

        RowTextView(Context context) {
            super(context);
        }

        // Skips one text-change announcement when only the digits of the label changed
        @Override
        public void sendAccessibilityEvent(int eventType) {
            if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED && suppressFocus) {
                suppressFocus = false;
                return;
            }
            super.sendAccessibilityEvent(eventType);
        }
    }
}
