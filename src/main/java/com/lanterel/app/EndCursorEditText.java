/*
 * Keeps the text caret at the end of this edit field. Moves are triggered at construction, when
 * the field gains focus, when its window regains focus while the field is focused, and on clicks
 * while an accessibility service is enabled. Each trigger posts several delayed attempts to the
 * view's message queue, and each attempt checks focus again before it acts.
 */
package com.lanterel.app;

import android.content.Context;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.widget.AppCompatEditText;

public class EndCursorEditText extends AppCompatEditText {

    public EndCursorEditText(Context context) {
        super(context);
        scheduleInitialCursorMoves();
    }

    private boolean isAccessibilityEnabled() {
        Object service = getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        return service instanceof AccessibilityManager && ((AccessibilityManager) service).isEnabled();
    }

    /**
     * Posts three tries, at 0, 150 and 400 ms, so the caret is pushed back to the end if the
     * selection changes again within that span.
     */
    private void scheduleCursorMoves() {
        post(this::moveCursorToEnd);
        postDelayed(this::moveCursorToEnd, 150L);
        postDelayed(this::moveCursorToEnd, 400L);
    }

    /**
     * Adds two more tries on top of the shared set, so construction schedules moves at 0, 150
     * (twice), 400 and 500 ms.
     */
    private void scheduleInitialCursorMoves() {
        scheduleCursorMoves();
        postDelayed(this::moveCursorToEnd, 150L);
        postDelayed(this::moveCursorToEnd, 500L);
    }

    private void moveCursorToEnd() {
        CharSequence text = getText();
        // A queued try that runs after the field has lost focus does nothing, so late posts cannot
        // move the caret of an unfocused field.
        if (text == null || !hasFocus()) {
            return;
        }
        try {
            // If setSelection throws IndexOutOfBoundsException, it is swallowed and the caret
            // stays where it was.
            setSelection(text.length());
        } catch (IndexOutOfBoundsException ignored) {
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            scheduleCursorMoves();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus && hasFocus()) {
            scheduleCursorMoves();
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (isAccessibilityEnabled()) {
            scheduleCursorMoves();
        }
        return handled;
    }
}
