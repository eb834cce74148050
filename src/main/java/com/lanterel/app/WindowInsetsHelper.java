package com.lanterel.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.c0_2;
import androidx.core.view.i1_2;
import androidx.core.view.p0_2;

import z0.b_2;

/**
 * 沉浸 edge-to-edge 下避让系统栏。
 */
public final class WindowInsetsHelper {

    /**
     * Pads the content view so it is not drawn under the system bars. Any error is swallowed.
     */
    public static void applyInsetsPadding(android.app.Activity activity) {
        try {
            // The contrast setter exists only from API 29 (Q).
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                activity.getWindow().setNavigationBarContrastEnforced(false);
            }
            String cn = activity.getClass().getName();
            // Only activities in this app's package get padding.
            if (!cn.startsWith("com.lanterel.app.")) return;

            View root = activity.findViewById(android.R.id.content);
            if (root == null) return;
            if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) {
                View c = ((ViewGroup) root).getChildAt(0);
                if (c != null) {
                    // A first child that already fits system windows is left alone, and nothing is
                    // added.
                    if (c.getFitsSystemWindows()) return;
                    root = c;
                }
            }

            final View target = root;
            // The original padding is captured once. Each callback adds offsets to these values,
            // so repeated callbacks never accumulate.
            final int pl = target.getPaddingLeft(), pt = target.getPaddingTop();
            final int pr = target.getPaddingRight(), pb = target.getPaddingBottom();

            p0_2.u0(target, new c0_2() {
                @Override
                public i1_2 a(View v, i1_2 insets) {
                    int types = i1_2.p_2.f();
                    b_2 sys = insets.f(types);
                    int bottom = insets.f(i1_2.p_2.e()).d;
                    // From API 30, the larger of the two bottom values is used.
                    if (android.os.Build.VERSION.SDK_INT >= 30) {
                        int ime = insets.f(i1_2.p_2.b()).d;
                        if (ime > bottom) bottom = ime;
                    }
                    // When both offsets are zero, the padding is not touched.
                    if (sys.b > 0 || bottom > 0) {
                        v.setPadding(pl, pt + sys.b, pr, pb + bottom);
                    }
                    return insets;
                }
            });
            p0_2.g0(target);
        } catch (Throwable ignored) {}
    }
}
