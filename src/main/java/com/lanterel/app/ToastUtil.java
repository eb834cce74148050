/*
 * Shows short in-page messages by overlaying one reusable TextView per activity on its decor view,
 * instead of using system toasts. showToastWithAnnounce finds the activity behind the context,
 * creates the view the first time, then schedules it to appear after 350 ms and hide 2750 ms after
 * the call. A new message cancels the pending show and hide, so only the latest text is seen. With
 * no usable activity or decor view, the message can still be read out as an accessibility
 * announcement. Views are changed directly, so calls belong on the main thread.
 */
package com.lanterel.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 页内提示（非系统 Toast），仅在本应用页面内展示，不显示到系统通知栏
 */
public class ToastUtil {

    /**
     * Both key and value are weak, so an entry does not keep a destroyed activity or its view
     * alive.
     */
    private static final Map<Activity, WeakReference<TextView>> textViewsByActivity = new WeakHashMap<>();
    /**
     * Holds each activity's pending show task until it runs or is cancelled by a newer message.
     */
    private static final Map<Activity, Runnable> showTasks = new HashMap<>();
    private static final android.os.Handler uiHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Sends a TYPE_ANNOUNCEMENT event only while accessibility is enabled, and ignores any
     * failure.
     */
    private static void announceAccessibility(Context context, String message) {
        try {
            android.view.accessibility.AccessibilityManager am =
                    (android.view.accessibility.AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am != null && am.isEnabled()) {
                android.view.accessibility.AccessibilityEvent event =
                        android.view.accessibility.AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                event.setPackageName(context.getPackageName());
                event.setClassName(context.getClass().getName());
                event.getText().add(message);
                am.sendAccessibilityEvent(event);
            }
        } catch (Throwable ignored) {}
    }

    private static int dpToPx(Context context, int dp) {
        // The result is truncated, so 14 dp at density 2.75 gives 38 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Unwraps ContextWrapper layers recursively and returns null when no Activity is found, such
     * as for an application context.
     */
    private static Activity findActivity(Context context) {
        if (context instanceof Activity) return (Activity) context;
        if (context instanceof ContextWrapper) return findActivity(((ContextWrapper) context).getBaseContext());
        return null;
    }

    /** 页内短提示（默认朗读） */
    public static void showToast(Context context, String message) {
        showToastWithAnnounce(context, message, true);
    }

    /** 页内短提示，可选是否用系统播报 */
    public static void showToastWithAnnounce(Context context, String message, boolean announceAccessibility) {
        if (context == null || message == null) return;
        Activity activity = findActivity(context);
        // A finishing or destroyed activity gets no view, only the optional announcement.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            if (announceAccessibility) announceAccessibility(context, message);
            return;
        }
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView();
        if (content == null) {
            if (announceAccessibility) announceAccessibility(context, message);
            return;
        }

        TextView tv = null;
        WeakReference<TextView> ref = textViewsByActivity.get(activity);
        if (ref != null) tv = ref.get();
        // The view is built once per activity and added to the decor view at bottom center, 90 dp
        // up. Later calls reuse it.
        if (tv == null) {
            tv = new TextView(activity);
            tv.setTextSize(14);
            tv.setGravity(Gravity.CENTER);
            tv.setMaxEms(16);
            tv.setPadding(dpToPx(activity, 14), dpToPx(activity, 10), dpToPx(activity, 14), dpToPx(activity, 10));
            tv.setTextColor(0xFFFFFFFF);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xEE2A2733);
            bg.setCornerRadius(dpToPx(activity, 10));
            tv.setBackground(bg);
            tv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.bottomMargin = dpToPx(activity, 90);
            tv.setLayoutParams(lp);
            tv.setVisibility(View.INVISIBLE);
            content.addView(tv);
            textViewsByActivity.put(activity, new WeakReference<>(tv));
        }

        Runnable prevShow = showTasks.get(activity);
        // Cancelling the earlier show task means rapid calls display only the last message.
        if (prevShow != null) content.removeCallbacks(prevShow);

        final TextView view = tv;
        final String msg = message;
        // Each call restarts from a hidden, empty view until the delayed show task runs.
        tv.setText("");
        tv.setVisibility(View.INVISIBLE);

        Runnable showTask = () -> {
            showTasks.remove(activity);
            // A view detached from its parent is left untouched.
            if (view.getParent() == null) return;
            view.setVisibility(View.VISIBLE);
            view.setText(msg);
            if (announceAccessibility) view.announceForAccessibility(msg);
        };
        showTasks.put(activity, showTask);
        content.postDelayed(showTask, 350);
        // Removes any pending hide queued with this view as its token.
        uiHandler.removeCallbacksAndMessages(view);
        // 以 view 为 token 投递，下次提示时可撤销旧的隐藏任务
        uiHandler.postAtTime(() -> {
            // For example, a call at t=0 shows the text at 350 ms and hides it at 2750 ms, about
            // 2.4 s on screen.
            if (view.getParent() != null) view.setVisibility(View.INVISIBLE);
        }, view, SystemClock.uptimeMillis() + 2750);
    }
}
