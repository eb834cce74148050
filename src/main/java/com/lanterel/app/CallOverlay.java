/*
 * Shows a system overlay window near the bottom of the screen, either for an incoming call with
 * reject and accept buttons or for an ongoing call with mute, hang-up and audio-route buttons.
 * Both paths go through buildOverlay, which first dismisses any existing window and then builds a
 * label above a row of equal-width buttons whose actions are stored as view tags. In call mode the
 * showing flag is set and tickRunnable rewrites the label each second with the duration read from
 * CallManager. overlayView, textView and buttonRow describe the current window and are cleared
 * together by dismiss.
 */
package com.lanterel.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 来电提示与通话中悬浮控制窗口。 */
public class CallOverlay {
    private final Context appContext;
    private final Handler handler;
    private WindowManager windowManager;
    private View overlayView;
    private TextView textView;
    private LinearLayout buttonRow;
    private boolean showing = false;

    /**
     * Reschedules itself every 1000 ms only while a window exists and showing is true, so clearing
     * either one ends the loop at the next tick; e.g. 125 seconds renders as 通话中 2分05秒. A failed
     * CallManager read is swallowed and the loop keeps running.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            if (overlayView != null && showing) {
                try {
                    CallManager cm = CallManager.peekInstance();
                    if (cm != null) {
                        String text = "通话中 " + formatDuration(cm.getCallDurationSeconds());
                        textView.setText(text);
                        textView.setContentDescription(text);
                    }
                } catch (Exception ignored) {}
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Stores the application context, so the overlay retains no Activity; dismiss removes tick
     * callbacks from this same handler.
     */
    public CallOverlay(Context context, Handler handler) {
        this.appContext = context.getApplicationContext();
        this.handler = handler;
    }

    public static boolean hasOverlayPermission(Context context) {
        // Below API 23, drawing overlays needs no runtime grant, so this is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Focuses the last button; for the incoming-call labels that is index 1, the accept button.
     */
    private void showOverlay(String label, String[] buttonLabels, Runnable[] actions) {
        buildOverlay(label, buttonLabels, actions, buttonLabels.length - 1);
    }

    /**
     * Any previous window is removed first, so each instance shows at most one overlay.
     * buttonLabels and actions are read at the same index, so actions needs at least as many
     * entries. On any failure overlayView ends up null and isVisible reports false.
     */
    private void buildOverlay(String label, String[] buttonLabels, Runnable[] actions, int focusIndex) {
        dismiss();
        try {
            windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            LinearLayout container = new LinearLayout(appContext);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER_HORIZONTAL);
            container.setBackgroundColor(0xEE1B1B1B);
            container.setPadding(dp(16), dp(12), dp(16), dp(12));

            TextView tv = new TextView(appContext);
            tv.setText(label);
            tv.setContentDescription(label);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(20);
            tv.setGravity(Gravity.CENTER);
            container.addView(tv, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout row = new LinearLayout(appContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            Button focusButton = null;
            for (int i = 0; i < buttonLabels.length; i++) {
                Button btn = new Button(appContext, null, android.R.attr.buttonBarButtonStyle);
                btn.setText(buttonLabels[i]);
                btn.setContentDescription(buttonLabels[i]);
                btn.setTextSize(20);
                btn.setAllCaps(false);
                btn.setTextColor(Color.WHITE);
                // The action is read from the tag at click time, so setting the tag after the
                // listener is fine; a null tag or a throwing action is caught and ignored.
                btn.setOnClickListener(v -> {
                    try { ((Runnable) v.getTag()).run(); } catch (Exception ignored) {}
                });
                btn.setTag(actions[i]);
                // Width 0 with weight 1 splits the row equally; every button after the first gets
                // a 10 dp left gap.
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                        0, dp(60), 1f);
                bp.leftMargin = i > 0 ? dp(10) : 0;
                row.addView(btn, bp);
                if (i == focusIndex) focusButton = btn;
            }
            container.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.y = dp(40);
            params.format = PixelFormat.TRANSLUCENT;
            // TYPE_APPLICATION_OVERLAY is required from API 26; older releases use TYPE_PHONE.
            params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // FLAG_NOT_FOCUSABLE keeps key input going to the windows beneath while the buttons
            // still receive touches.
            int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            try {
                flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            } catch (Exception ignored) {}
            params.flags = flags;
            windowManager.addView(container, params);
            overlayView = container;
            textView = tv;
            buttonRow = row;
            // 把焦点放在指定按钮上
            if (focusButton != null) focusButton.requestFocus();
        } catch (Exception e) {
            overlayView = null;
        }
    }

    /**
     * Converts dp to pixels with the display density; e.g. 16 dp at density 2.75 gives round(44.0)
     * = 44 px.
     */
    private int dp(int v) {
        return Math.round(v * appContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Below one hour only minutes and seconds are shown, e.g. 75 gives 1分15秒; 3725 gives 1时02分05秒.
     */
    private static String formatDuration(long seconds) {
        if (seconds >= 3600) {
            return String.format("%d时%02d分%02d秒", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format("%d分%02d秒", seconds / 60, seconds % 60);
    }

    /**
     * Cancels the tick before removing the window and does nothing more when no window is shown;
     * removal errors are ignored and the fields are cleared anyway. showing is left unchanged.
     */
    public void dismiss() {
        handler.removeCallbacks(tickRunnable);
        if (overlayView != null) {
            try { windowManager.removeView(overlayView); } catch (Exception ignored) {}
            overlayView = null;
            textView = null;
            buttonRow = null;
        }
    }

    /**
     * Rebuilds the controls so the button labels pick up the current mute state and route; does
     * nothing unless call mode is on and a window is shown.
     */
    public void refreshCallControls() {
        if (overlayView != null && showing) {
            showCallControls();
        }
    }

    /**
     * Without overlay permission nothing is shown and showing is not changed. Labels are computed
     * once from CallManager at build time, while each action looks CallManager up again when
     * tapped. Focus goes to index 1, the hang-up button. buildOverlay's dismiss has already
     * removed any pending tick, so only one tick loop runs.
     */
    public void showCallControls() {
        if (!hasOverlayPermission(appContext)) {
            return;
        }
        showing = true;
        CallManager cm = CallManager.peekInstance();
        buildOverlay("通话中",
                new String[]{cm != null && cm.isMuted() ? "取消静音" : "静音", "挂断",
                        cm != null ? "切换" + cm.getRouteLabel() : "切换扬声器"},
                new Runnable[]{
                    () -> { CallManager c = CallManager.peekInstance(); if (c != null) c.toggleMute(); },
                    () -> { CallManager c = CallManager.peekInstance(); if (c != null) c.cancelCall(); },
                    () -> { CallManager c = CallManager.peekInstance(); if (c != null) c.switchAudioRoute(); }
                }, 1);
        handler.postDelayed(tickRunnable, 1000);
    }

    /**
     * Clears showing and removes the tick before rebuilding, so the ringing label is not
     * overwritten with a call duration.
     */
    public void showIncomingCall(String label, Runnable onAccept, Runnable onReject) {
        if (!hasOverlayPermission(appContext)) {
            return;
        }
        showing = false;
        handler.removeCallbacks(tickRunnable);
        showOverlay(label, new String[]{"拒接", "接听"}, new Runnable[]{onReject, onAccept});
    }

    /**
     * True only while the last build succeeded and dismiss has not run since.
     */
    public boolean isVisible() {
        return overlayView != null;
    }
}
