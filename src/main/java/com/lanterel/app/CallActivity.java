/*
 * Builds a call screen entirely in code that can appear over the lock screen. Each refreshUi call
 * redraws the status line, the duration timer and the action buttons from the call state held by a
 * shared CallManager. Button handlers only forward to the manager, so labels and visible actions
 * change only when refreshUi next reads its state. The page is attached to the manager in onResume
 * and detached in onPause, and onResume closes it at once when the state is 0 or 4. A proximity
 * sensor is registered only in state 3 on the earpiece route, and a near reading shows a black
 * overlay that swallows touches and sets window brightness to zero.
 */
package com.lanterel.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class CallActivity extends AppCompatActivity {
    private CallManager controller;

    private TextView statusText;
    private TextView durationText;
    private LinearLayout buttonContainer;

    /**
     * Only finishCall sets this. Once it is true, refreshUi returns at once, so no views are
     * rebuilt for a page that is closing.
     */
    private boolean finishing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 让通话页显示在锁屏之上并点亮屏幕。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            // 旧版本用 FLAG_SHOW_WHEN_LOCKED(0x00080000) | FLAG_TURN_SCREEN_ON(0x00200000) 窗口标志。
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Every lifecycle method and handler uses controller without a null check, so it must be
        // assigned here before anything else can run.
        controller = CallManager.getInstance(this);
        controller.startWatchdog();

        // 界面全部用代码创建。
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(24), dp(48), dp(24), dp(48));

        statusText = new TextView(this);
        statusText.setTextSize(20);
        statusText.setGravity(Gravity.CENTER);
        statusText.setContentDescription("语音通话状态");
        root.addView(statusText);

        // 通话计时放在状态文字下方，可单独获得焦点。
        durationText = new TextView(this);
        durationText.setTextSize(16);
        durationText.setGravity(Gravity.CENTER);
        durationText.setFocusable(true);
        durationText.setFocusableInTouchMode(true);
        durationText.setContentDescription("通话时长");
        durationText.setVisibility(View.GONE);
        root.addView(durationText);

        buttonContainer = new LinearLayout(this);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        buttonContainer.setGravity(Gravity.CENTER);
        buttonContainer.setPadding(0, dp(32), 0, 0);
        // A zero height with weight 1 lets the button container take all the vertical space left
        // under the two text views, which the incoming-call spacer relies on.
        root.addView(buttonContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // 贴耳时盖住整个界面的黑色遮罩，拦截触摸且不被读屏朗读。
        blackOverlay = new View(this);
        blackOverlay.setBackgroundColor(Color.BLACK);
        blackOverlay.setVisibility(View.GONE);
        blackOverlay.setClickable(true);
        blackOverlay.setFocusable(true);
        blackOverlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // The overlay is added after root, so it draws on top. Because it is clickable, it
        // consumes taps meant for the buttons beneath it.
        ViewGroup frame = new FrameLayout(this);
        frame.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(blackOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(frame);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Any failure here leaves sensorManager null, which updateProximityRegistration treats as
        // "no sensor", so the black-screen feature is simply off.
        try {
            SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensorManager = manager;
            if (manager != null) {
                proximitySensor = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
        } catch (Throwable e) {
            sensorManager = null;
        }
    }

    // 创建来电界面的大按钮。
    private Button createButton(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setContentDescription(text);
        button.setTextSize(24);
        button.setAllCaps(false);
        button.setOnClickListener(v -> {
            // 吞掉动作中的异常，避免界面崩溃。
            try {
                action.run();
            } catch (Exception ignored) {}
        });
        return button;
    }

    // 创建纵向排列的操作按钮。
    private Button createActionButton(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setContentDescription(text);
        button.setTextSize(18);
        button.setMinHeight(dp(52));
        button.setMinWidth(dp(180));
        button.setOnClickListener(v -> {
            // 与其他按钮保持一致，避免异常传到布局回调导致界面崩溃。
            try {
                action.run();
            } catch (Exception ignored) {}
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        button.setLayoutParams(params);
        return button;
    }

    // 接听前先确认麦克风权限。
    private void checkMicPermissionAndStart() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // In this branch nothing is accepted yet. The answer arrives in
            // onRequestPermissionsResult under the same request code 2003, which accepts or ends
            // the call.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2003);
        } else {
            controller.acceptCall();
        }
    }

    // 授权后接听；拒绝时提示并结束通话。
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored. An empty grantResults array counts as a
        // denial and ends the call.
        if (requestCode == 2003) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                controller.acceptCall();
            } else {
                ToastUtil.showToast(this, "需要麦克风权限才能接听语音通话");
                CallManager.endCallFor(controller, "未授权麦克风，通话未接通");
            }
        }
    }

    // 把通话状态翻译成文字和按钮组合。
    public void refreshUi() {
        if (finishing) return;
        // The states mapped below are 1 = outgoing, 2 = incoming and 3 = connected. Any other
        // value, including 0 and 4, shows the ended text.
        int s = controller.currentCallState();
        String friend = controller.peerDisplayName();
        String statusString;
        if (s == 1) {
            statusString = "正在呼叫" + friend + "，等待对方接听";
        } else if (s == 2) {
            String incoming = controller.getInviteText();
            statusString = incoming != null ? incoming : friend + "的来电";
        } else if (s == 3) {
            statusString = "与" + friend + "通话中";
        } else {
            statusString = "通话结束";
        }
        statusText.setText(statusString);
        statusText.setContentDescription(statusString);
        // 接通后才显示并每秒刷新通话时长。
        if (s == 3) {
            durationText.setVisibility(View.VISIBLE);
            updateDurationText();
            // Removing before posting keeps exactly one ticker chain pending, even though
            // refreshUi runs many times in state 3. Without it, each refresh would start another
            // chain and the text would update several times a second.
            uiHandler.removeCallbacks(durationTicker);
            uiHandler.postDelayed(durationTicker, 1000);
        } else {
            durationText.setVisibility(View.GONE);
            uiHandler.removeCallbacks(durationTicker);
        }
        // The proximity check runs last, so it sees the same state the texts and buttons were
        // built from.
        rebuildButtons(s);
        updateProximityRegistration();
    }

    // 按状态重新填充按钮：来电、去电和已接通各自只放入允许的动作。
    private void rebuildButtons(int s) {
        // Clearing first means a state change never leaves stale actions behind. The mute and
        // route labels are recomputed from the manager on every rebuild.
        buttonContainer.removeAllViews();

        if (s == 2) {
            View topSpacer = new View(this);
            // This zero-height, weight-1 spacer absorbs the free space, so the 84dp button row
            // sits at the bottom of the container.
            buttonContainer.addView(topSpacer, new LinearLayout.LayoutParams(1, 0, 1));

            // “拒接 / 接听”两个按钮并排放在底部区域。
            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setGravity(Gravity.CENTER);
            Button declineBtn = createButton("拒接", this::rejectCall);
            Button acceptBtn = createButton("接听", this::checkMicPermissionAndStart);
            // A width of 0 with weight 1 on both buttons splits the row evenly, and the 10dp
            // margins on each side leave a 20dp gap between them.
            LinearLayout.LayoutParams declineParams = new LinearLayout.LayoutParams(0, dp(84), 1);
            declineParams.rightMargin = dp(10);
            LinearLayout.LayoutParams acceptParams = new LinearLayout.LayoutParams(0, dp(84), 1);
            acceptParams.leftMargin = dp(10);
            actions.addView(declineBtn, declineParams);
            actions.addView(acceptBtn, acceptParams);
            buttonContainer.addView(actions, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 来电时默认焦点落在“接听”。
            acceptBtn.requestFocus();
        } else if (s == 1) {
            // 去电只提供“取消呼叫”按钮。
            buttonContainer.addView(createActionButton("取消呼叫", this::cancelOrHangUp));
            buttonContainer.getChildAt(0).requestFocus();
        } else if (s == 3) {
            // 已接通时按固定顺序放四个动作，焦点落在“挂断”。
            buttonContainer.addView(createActionButton("收起", this::minimizeCall));
            buttonContainer.addView(createActionButton(controller.isMuted() ? "取消静音" : "静音", this::toggleMute));
            buttonContainer.addView(createActionButton("挂断", this::cancelOrHangUp));
            buttonContainer.addView(createActionButton("切换" + controller.getRouteLabel(), this::switchAudioRoute));
            // Index 2 is "挂断" only because of the add order: minimize, mute, hang up, route.
            // Reordering the adds means changing this index.
            buttonContainer.getChildAt(2).requestFocus();
        }
    }

    // 仅在通话中且使用听筒时注册接近传感器，否则注销。
    private void updateProximityRegistration() {
        // The isFinishing check keeps a closing activity from registering a listener that
        // onDestroy might never see.
        boolean wantRegister = controller != null
                && controller.currentCallState() == 3
                && controller.isEarpieceRoute()
                && sensorManager != null
                && proximitySensor != null
                && !isFinishing();
        // proximityRegistered prevents a second registration, and it becomes true only after
        // registerListener returns without throwing.
        if (wantRegister && !proximityRegistered) {
            try {
                sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                proximityRegistered = true;
            } catch (Exception e) {
                // 注册失败时保持未注册，下次刷新状态时再试。
                proximityRegistered = false;
            }
        } else if (!wantRegister && proximityRegistered) {
            // 条件不再满足时注销并恢复屏幕。
            stopProximitySensor();
        }
    }

    // 取消呼叫和通话中挂断共用同一按钮；通话已结束时直接关闭页面。
    private void cancelOrHangUp() {
        // Every state except 4 goes to cancelCall, so this one button cancels in state 1 and hangs
        // up in state 3.
        if (controller.currentCallState() != 4) {
            controller.cancelCall();
        } else {
            finishCall();
        }
    }

    // 收起通话页，通话继续。
    private void minimizeCall() {
        controller.onUiHidden(this);
    }

    // 按钮文字由下一次 refreshUi 根据管理器状态重新计算。
    private void toggleMute() {
        controller.toggleMute();
    }

    private void rejectCall() {
        controller.rejectCall();
    }

    private void switchAudioRoute() {
        controller.switchAudioRoute();
    }

    @Override
    public void onBackPressed() {
        // 通话中返回键等同收起；其他状态走取消/挂断逻辑。
        int state = controller.currentCallState();
        // In state 4, back goes through cancelOrHangUp and closes the page.
        if (state == 3) {
            minimizeCall();
        } else {
            cancelOrHangUp();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the ticker would keep reposting itself after the activity is gone.
        uiHandler.removeCallbacks(durationTicker);
        // 页面销毁时立即停传感器，避免 Activity 已结束仍收到系统回调。
        stopProximitySensor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 通话未开始或已结束时直接关闭页面。
        int currentState = controller.currentCallState();
        // It returns before attachActivity, so a page that is closing is never attached to the
        // manager.
        if (currentState == 0 || currentState == 4) {
            finishCall();
            return;
        }
        controller.attachActivity(this);
        controller.cancelOngoingNotification();
        // 恢复后重新判断接近传感器的注册。
        updateProximityRegistration();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with attachActivity in onResume. Stopping the sensor here keeps the window
        // from staying black while the page is hidden, and onResume registers it again.
        controller.detachActivity(this);
        stopProximitySensor();
    }

    // 标记正在关闭并结束页面，之后 refreshUi 不再刷新。
    public void finishCall() {
        // The flag is set before finish, so any refreshUi that arrives while the activity winds
        // down is ignored.
        finishing = true;
        try {
            finish();
        } catch (Exception ignored) {
        }
    }

    // 贴耳时黑屏所用的接近传感器与遮罩状态。
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private boolean proximityRegistered = false;
    private View blackOverlay;
    private boolean screenDimmed = false;
    /**
     * It is bound to the main looper, so the ticker always touches views on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    // 每秒从控制器重新读取通话时长并刷新文字。
    private final Runnable durationTicker = new Runnable() {
        @Override
        public void run() {
            updateDurationText();
            // The chain ends only through removeCallbacks in refreshUi or onDestroy.
            uiHandler.postDelayed(this, 1000);
        }
    };

    private final SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // event.values 为空时直接返回以避免崩溃。
            if (event.values == null || event.values.length == 0) return;
            float value = event.values[0];
            // 读数小于传感器量程（至少为 1）即视为贴近。
            float max = Math.max(1f, event.sensor.getMaximumRange());
            boolean near = value < max;
            setBlackScreen(near);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    // 相同状态直接跳过，减少闪烁。
    private void setBlackScreen(boolean dim) {
        // screenDimmed changes only here, so it always matches what was last applied to the
        // overlay and window.
        if (dim == screenDimmed) return;
        screenDimmed = dim;
        try {
            blackOverlay.setVisibility(dim ? View.VISIBLE : View.GONE);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // A value of 0.0f forces minimum window brightness, and BRIGHTNESS_OVERRIDE_NONE hands
            // brightness back to the system setting.
            lp.screenBrightness = dim ? 0.0f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(lp);
        } catch (Exception ignored) {
        }
    }

    // 注销接近传感器并重置状态，这样下次进入通话页不会残留黑屏。
    private void stopProximitySensor() {
        if (proximityRegistered && sensorManager != null) {
            try {
                sensorManager.unregisterListener(proximityListener);
            } catch (Exception ignored) {
            }
        }
        // The flag is reset even if unregister throws, so the next updateProximityRegistration
        // makes a fresh registration.
        proximityRegistered = false;
        setBlackScreen(false);
    }

    private int dp(int value) {
        // Rounds to whole pixels. For example, with a density of 2.625, dp(24) gives round(63.0) =
        // 63.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // 从控制器读取通话时长并刷新文字。
    private void updateDurationText() {
        try {
            // If reading or formatting throws, the previous text stays on screen.
            long duration = controller.getCallDurationSeconds();
            String text = "已通话 " + formatDuration(duration);
            durationText.setText(text);
            durationText.setContentDescription(text);
        } catch (Exception ignored) {
        }
    }

    // 不足1小时显示分秒，否则显示时分秒。
    private static String formatDuration(long seconds) {
        // For example, 3725 seconds gives "1时02分05秒" (3725/3600 = 1, 125/60 = 2, 125%60 = 5), and
        // 125 seconds gives "2分05秒".
        if (seconds >= 3600) {
            return String.format("%d时%02d分%02d秒", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format("%d分%02d秒", seconds / 60, seconds % 60);
    }
}
