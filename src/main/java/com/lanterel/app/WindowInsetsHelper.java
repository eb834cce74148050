/*
 * Pads an activity's content so it clears the system bars, and on API 30 and above the keyboard,
 * when drawing edge-to-edge. applyInsetsPadding targets the first child of android.R.id.content,
 * or content itself. It records that view's original padding and installs an insets listener that
 * adds inset sizes to this base on every dispatch, then requests a dispatch. Any exception is
 * swallowed.
 */
package com.lanterel.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import androidx.core.graphics.Insets;

/**
 * 沉浸 edge-to-edge 下避让系统栏。
 */
public final class WindowInsetsHelper {

    public static void applyInsetsPadding(android.app.Activity activity) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // This window method exists only from API 29, hence the version check.
                activity.getWindow().setNavigationBarContrastEnforced(false);
            }
            String cn = activity.getClass().getName();
            // Only activities whose class lies in this app package or its subpackages are padded.
            if (!cn.startsWith("com.lanterel.app.")) return;

            View root = activity.findViewById(android.R.id.content);
            if (root == null) return;
            if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) {
                View c = ((ViewGroup) root).getChildAt(0);
                if (c != null) {
                    // A child that fits system windows handles insets itself, so no listener is
                    // installed.
                    if (c.getFitsSystemWindows()) return;
                    root = c;
                }
            }

            final View target = root;
            // Captured once so each insets pass adds to the original padding instead of piling up.
            final int pl = target.getPaddingLeft(), pt = target.getPaddingTop();
            final int pr = target.getPaddingRight(), pb = target.getPaddingBottom();

            ViewCompat.setOnApplyWindowInsetsListener(target, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    int types = WindowInsetsCompat.Type.systemBars();
                    Insets sys = insets.getInsets(types);
                    int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                    if (android.os.Build.VERSION.SDK_INT >= 30) {
                        int ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                        // The larger bottom value wins, so a 48 px navigation bar with an 800 px
                        // keyboard gives 800.
                        if (ime > bottom) bottom = ime;
                    }
                    // When both values are zero the padding is left as it is. The insets are
                    // returned unconsumed so children still receive them.
                    if (sys.top > 0 || bottom > 0) {
                        v.setPadding(pl, pt + sys.top, pr, pb + bottom);
                    }
                    return insets;
                }
            });
            ViewCompat.requestApplyInsets(target);
        } catch (Throwable ignored) {}
    }
}
