/*
 * Shows a short-lived banner at the top of the current Activity that invites the user to a room
 * game, a PK match or a red packet, and opens the matching screen when the action button is
 * tapped. show posts the work to the main looper. showPopup then filters by app state, Activity
 * and payload, suppresses repeats, builds the views in code and schedules an auto-dismiss. The
 * static fields are only read and written on the main thread, and currentView and dismissTask
 * track one banner at a time.
 */
package com.lanterel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

public final class InvitePopup {

    /**
     * The banner stays 20 seconds unless closed, and a payload with the same key as the last shown
     * one is dropped within 5 seconds.
     */
    private static final int AUTO_DISMISS_MS = 20000;
    private static final long POPUP_DEDUPE_MS = 5000;

    /**
     * This main-looper handler both runs showPopup and times dismissals, so the static fields
     * below are touched from one thread only.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static View currentView = null;
    private static Runnable dismissTask = null;
    /**
     * Key and time of the last banner that passed the filters, used for de-duplication.
     */
    private static String lastKey = null;
    private static long lastShownTime = 0;

    public static void show(final JsonObject payload, final String message) {
        if (payload == null) return;
        final String msg = message != null ? message : "";
        // A null message becomes empty, so the message view always gets a non-null string.
        handler.post(() -> showPopup(payload, msg));
    }

    private static boolean isKnownGame(String game) {
        return "doudizhu".equals(game) || "pdk".equals(game)
                || "mahjong".equals(game) || "guessnumber".equals(game)
                || "jinhua".equals(game) || "blackjack".equals(game)
                || "shidianban".equals(game) || "monkey".equals(game);
    }

    private static void showPopup(final JsonObject payload, final String message) {
        // No banner appears while the app is in the background, while a game is in progress, or
        // over the call, login and registration screens.
        if (!KaixinApplication.isAppInForeground) return;
        if (SoundManager.isInGame()) return;

        Activity activity = KaixinApplication.getCurrentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (activity instanceof CallActivity || activity instanceof LoginActivity || activity instanceof RegisterActivity) return;

        final String kind  = JsonUtils.getStringField(payload, "kind");
        String game  = JsonUtils.getStringField(payload, "game");
        final int roomId   = JsonUtils.getInt(payload, "room_id");
        final int matchId  = JsonUtils.getInt(payload, "match_id");
        final String coinType = JsonUtils.getStringField(payload, "coin_type");

        // Kind room needs a positive room id and one of the listed games, pk needs a positive
        // match id, and redpacket passes with no checks; any other kind is ignored.
        if ("room".equals(kind)) {
            if (roomId <= 0 || !isKnownGame(game)) return;
        } else if ("pk".equals(kind)) {
            if (matchId <= 0) return;
            if (!"rps".equals(game) && !"tiger".equals(game)) {
                // A missing or unknown PK game falls back to rps, so openTarget only ever sees rps
                // or tiger for pk.
                game = "rps";
            }
        } else if ("redpacket".equals(kind)) {
            // always show
        } else {
            return;
        }

        // Example: kind room, game mahjong, room 12 and match 0 give room#mahjong#12#0, and the
        // same key within 5000 ms is skipped. The key is recorded here, before the root-view check
        // below.
        String key = kind + "#" + game + "#" + roomId + "#" + matchId;
        long now = System.currentTimeMillis();
        if (key.equals(lastKey) && now - lastShownTime < POPUP_DEDUPE_MS) return;
        lastKey = key;
        lastShownTime = now;

        // Vertical padding is half the horizontal one: at density 2.625, 14 dp rounds to 37 px, so
        // padV is 18.
        int padH = dpToPx(activity, 14), padV = padH / 2;
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setPadding(padH, padV + dpToPx(activity, 4), padV + dpToPx(activity, 6), padV + dpToPx(activity, 4));
        GradientDrawable container_bg = new GradientDrawable();
        container_bg.setColor(Color.parseColor("#F22B3447"));
        container_bg.setCornerRadius(dpToPx(activity, 14));
        container.setBackground(container_bg);
        container.setElevation(dpToPx(activity, 8));

        Runnable dismissRunnable = () -> dismissPopup(true);

        TextView closeView = new TextView(activity);
        closeView.setText("关闭");
        closeView.setTextColor(Color.parseColor("#C8CED9"));
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        closeView.setGravity(Gravity.CENTER);
        closeView.setPadding(dpToPx(activity, 10), dpToPx(activity, 6), dpToPx(activity, 10), dpToPx(activity, 6));
        closeView.setContentDescription("关闭弹窗");
        closeView.setTooltipText("关闭弹窗");
        closeView.setMinWidth(dpToPx(activity, 44));
        closeView.setMinHeight(dpToPx(activity, 44));
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setColor(Color.TRANSPARENT);
        closeBg.setCornerRadius(dpToPx(activity, 8));
        closeView.setBackground(closeBg);
        LinearLayout.LayoutParams closeLP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeLP.gravity = Gravity.TOP | Gravity.START;
        container.addView(closeView, closeLP);

        // Message takes the remaining width.
        TextView msgView = new TextView(activity);
        msgView.setText(message);
        msgView.setTextColor(Color.WHITE);
        msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        msgView.setMaxLines(2);
        msgView.setEllipsize(TextUtils.TruncateAt.END);
        msgView.setLineSpacing(0f, 1.15f);
        LinearLayout.LayoutParams msgLP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        msgLP.rightMargin = dpToPx(activity, 10);
        container.addView(msgView, msgLP);

        TextView openBtn = new TextView(activity);
        openBtn.setText("立即前往");
        openBtn.setTextColor(Color.parseColor("#1F2430"));
        openBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        openBtn.setTypeface(Typeface.DEFAULT_BOLD);
        openBtn.setGravity(Gravity.CENTER);
        openBtn.setPadding(dpToPx(activity, 16), dpToPx(activity, 8), dpToPx(activity, 16), dpToPx(activity, 8));
        GradientDrawable openBg = new GradientDrawable();
        openBg.setColor(Color.parseColor("#FFC94D"));
        openBg.setCornerRadius(dpToPx(activity, 20));
        openBtn.setBackground(openBg);
        container.addView(openBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewGroup rootView = activity.findViewById(android.R.id.content);
        // The banner is only attached when the content root is a FrameLayout, where top gravity
        // and the margins below position it.
        if (!(rootView instanceof FrameLayout)) return;
        FrameLayout fl = (FrameLayout) rootView;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        lp.leftMargin = dpToPx(activity, 10);
        lp.rightMargin = dpToPx(activity, 10);
        lp.topMargin = dpToPx(activity, 8);

        // Removes any previous banner without animation and cancels its timer before the new one
        // becomes current. dismissTask is assigned only afterwards, so this call cannot cancel the
        // new timer.
        dismissPopup(false);
        currentView = container;
        fl.addView(container, lp);
        // The banner starts transparent and 40 dp above its place, then slides down and fades in
        // over 220 ms.
        container.setAlpha(0f);
        container.setTranslationY(-dpToPx(activity, 40));
        container.animate().alpha(1f).translationY(0f).setDuration(220).setInterpolator(new DecelerateInterpolator()).start();

        dismissTask = dismissRunnable;
        handler.postDelayed(dismissRunnable, AUTO_DISMISS_MS);

        final String targetGame = game;
        // Removes the banner at once before navigating, so it does not stay on the Activity being
        // left.
        openBtn.setOnClickListener(v -> {
            dismissPopup(false);
            handler.removeCallbacks(dismissRunnable);
            openTarget(activity, kind, targetGame, roomId, matchId, coinType);
        });

        closeView.setOnClickListener(v -> {
            handler.removeCallbacks(dismissRunnable);
            dismissPopup(true);
        });

        // Tapping the message closes the banner the same way the close label does, without
        // navigating.
        msgView.setOnClickListener(v -> {
            handler.removeCallbacks(dismissRunnable);
            dismissPopup(true);
        });
    }

    /**
     * Clears currentView and cancels the pending auto-dismiss first, so later calls see no banner
     * even while an animated removal is still running. Without animation the view is detached at
     * once. With animation it fades and slides up over 180 ms and is detached 200 ms later, after
     * the animation ends, if it still has a parent by then.
     */
    private static void dismissPopup(boolean animate) {
        final View viewToRemove = currentView;
        currentView = null;
        if (dismissTask != null) {
            handler.removeCallbacks(dismissTask);
            dismissTask = null;
        }

        if (viewToRemove == null || viewToRemove.getParent() == null) return;

        if (!animate) {
            ((ViewGroup) viewToRemove.getParent()).removeView(viewToRemove);
            return;
        }

        viewToRemove.animate()
                .alpha(0f)
                .translationY(-dpToPx(viewToRemove.getContext(), 40))
                .setDuration(180)
                .start();

        handler.postDelayed(() -> {
            if (viewToRemove.getParent() instanceof ViewGroup) {
                ((ViewGroup) viewToRemove.getParent()).removeView(viewToRemove);
            }
        }, 200);
    }

    /**
     * Rounds to the nearest pixel: 8 dp at density 2.625 is 21.0 plus 0.5, which truncates to 21.
     */
    private static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private static void openTarget(Activity activity, String kind, String game,
                                    int roomId, int matchId, String coinType) {
        try {
            if ("room".equals(kind)) {
                // monkey opens its own Activity
                if ("monkey".equals(game)) {
                    Intent intent = new Intent(activity, MonkeyActivity.class);
                    // An empty coin type becomes silver, and the room id is passed as
                    // auto_room_id.
                    intent.putExtra("coin_type", !TextUtils.isEmpty(coinType) ? coinType : "silver");
                    intent.putExtra("auto_room_id", roomId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else {
                    GameInviteHelper.joinRoomById(activity, game, roomId, coinType);
                }
            } else if ("pk".equals(kind)) {
                Intent intent = new Intent(activity, GamePlayActivity.class);
                intent.putExtra("type", game);
                // The tiger game gets its own title; every other game, which here can only be rps,
                // gets the rps title.
                intent.putExtra("title", "tiger".equals(game) ? "老虎杠子鸡" : "石头剪刀布");
                intent.putExtra("mode", "pk");
                intent.putExtra("auto_join_match_id", matchId);
                activity.startActivity(intent);
            } else if ("redpacket".equals(kind)) {
                activity.startActivity(new Intent(activity, RedPacketActivity.class));
            }
        } catch (Throwable t) {
            ToastUtil.showToast(activity, "前往失败，请稍后再试");
        }
    }
}
