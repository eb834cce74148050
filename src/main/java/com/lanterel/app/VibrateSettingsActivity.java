/*
 * Lets the user turn nine vibration options on or off: six for game-table events and three for
 * messages, each stored through Prefs under its own key. bindSwitch wires a row and its switch to
 * one key. Every change, whether it comes from the switch or its row, goes through onVibeChanged.
 * That method saves the value, shows a toast, plays a sample vibration when the option is turned
 * on and rebuilds the summary. The summary reads every key back from Prefs, so it reflects saved
 * state rather than the switch views.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 震动设置页 — 消息震动 + 桌面震动 分别可调
 */
public class VibrateSettingsActivity extends AppCompatActivity {

    /**
     * Each switch pairs with one vibe_game_* key in bindSwitch, and these six use sample numbers 1
     * to 6 in declaration order.
     */
    private Switch touchSwitch, focusSwitch, actionSwitch, turnSwitch, resultSwitch, denySwitch;
    /**
     * The message switches use sample numbers 9 (receive), 7 (friend) and 8 (world); onVibeChanged
     * relies on 7 and 8 for its extra hint.
     */
    private Switch msgReceiveSwitch, msgFriendSwitch, msgWorldSwitch;
    private TextView summaryView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_w1);

        touchSwitch = findViewById(R.id.small_w1_touch_switch);
        focusSwitch = findViewById(R.id.small_w1_focus_switch);
        actionSwitch = findViewById(R.id.small_w1_action_switch);
        turnSwitch = findViewById(R.id.small_w1_turn_switch);
        resultSwitch = findViewById(R.id.small_w1_result_switch);
        denySwitch = findViewById(R.id.small_w1_deny_switch);
        msgReceiveSwitch = findViewById(R.id.small_w1_msg_receive_switch);
        msgFriendSwitch = findViewById(R.id.small_w1_msg_friend_switch);
        msgWorldSwitch = findViewById(R.id.small_w1_msg_world_switch);
        summaryView = findViewById(R.id.small_w1_summary);

        findViewById(R.id.back_btn).setOnClickListener(v -> onBackClick(v));
        bindSwitch(R.id.small_w1_touch_row, touchSwitch, "vibe_game_touch", "摸牌震动", 1);
        bindSwitch(R.id.small_w1_focus_row, focusSwitch, "vibe_game_focus", "焦点震动", 2);
        bindSwitch(R.id.small_w1_action_row, actionSwitch, "vibe_game_action", "动作震动", 3);
        bindSwitch(R.id.small_w1_turn_row, turnSwitch, "vibe_game_turn", "轮到你震动", 4);
        bindSwitch(R.id.small_w1_result_row, resultSwitch, "vibe_game_result", "结算震动", 5);
        bindSwitch(R.id.small_w1_deny_row, denySwitch, "vibe_game_deny", "操作被拒震动", 6);
        bindSwitch(R.id.small_w1_msg_receive_row, msgReceiveSwitch, "vibe_msg_receive", "接收消息震动", 9);
        bindSwitch(R.id.small_w1_msg_friend_row, msgFriendSwitch, "vibe_msg_friend", "好友消息震动", 7);
        bindSwitch(R.id.small_w1_msg_world_row, msgWorldSwitch, "vibe_msg_world", "世界消息震动", 8);

        refreshSummary();
    }

    private void onBackClick(View v) { finish(); }

    private void bindSwitch(int rowId, Switch sw, String key, String label, int sampleKind) {
        // The saved value is applied before the listener is attached, so loading the page fires no
        // toast, no sample and no write.
        sw.setChecked(Prefs.getVibe(this, key));
        // Tapping the row flips the switch, which fires the listener below, so the row and the
        // switch share one path.
        findViewById(rowId).setOnClickListener(v -> sw.setChecked(!sw.isChecked()));
        sw.setOnCheckedChangeListener((b, on) -> onVibeChanged(key, label, sampleKind, b, on));
    }

    private void onVibeChanged(String key, String label, int sampleKind, CompoundButton b, boolean on) {
        Prefs.setVibe(this, key, on);
        if (on) {
            String tip = "已开启" + label;
            // 好友/世界消息开关开启时，若「接收消息震动」总开关是关的，提示一句
            if ((sampleKind == 7 || sampleKind == 8)
                    && !Prefs.getVibe(this, "vibe_msg_receive")) {
                tip += "；但「接收消息震动」总开关是关的，需要先打开它才会震";
            }
            ToastUtil.showToast(this, tip);
            // The sample plays only when an option is turned on; turning it off gives just the
            // toast.
            playSample(sampleKind);
        } else {
            ToastUtil.showToast(this, "已关闭" + label);
        }
        refreshSummary();
    }

    /** 开启某项后试震一下对应的效果 */
    private void playSample(int sampleKind) {
        switch (sampleKind) {
            case 1:
                Haptics.vibrateGameTouch(this);
                return;
            case 2:
                Haptics.vibrateGameFocus(this);
                return;
            case 3:
                Haptics.vibrateGameAction(this);
                return;
            case 4:
                Haptics.vibrateGameTurn(this);
                return;
            case 5:
                Haptics.vibrateGameResult(this, true);
                return;
            case 6:
                Haptics.vibrateGameDeny(this);
                return;
            case 7:
                // Kinds 7 and 9 make the same call; kind 8 differs only in passing false.
                Haptics.vibrateMessageReceive(this, true);
                return;
            case 8:
                Haptics.vibrateMessageReceive(this, false);
                return;
            case 9:
                Haptics.vibrateMessageReceive(this, true);
                return;
            default:
                return;
        }
    }

    /**
     * Builds a message line, a game-table line and a fixed note. The message line puts the receive
     * switch first: while it is off, the friend and world states are not listed at all.
     */
    private void refreshSummary() {
        StringBuilder msg = new StringBuilder();
        boolean recvOn = Prefs.getVibe(this, "vibe_msg_receive");
        String[] msgLabels = {"好友消息", "世界消息"}, msgKeys = {"vibe_msg_friend", "vibe_msg_world"};
        String msgOff = getDisabledLabels(msgLabels, msgKeys);
        msg.append("消息震动：");
        if (!recvOn) {
            msg.append("总开关已关闭（默认就是关的），收到消息一律不震");
        } else if (msgOff == null) {
            // For example, with receive on, friend off and world on, msgOff is 好友消息 and the line
            // reads 已关闭 好友消息，其余照常震动.
            msg.append("已开启（好友消息、世界消息都震两下）");
        } else {
            msg.append("已关闭 ").append(msgOff).append("，其余照常震动");
        }
        msg.append("\n");
        String[] gameLabels = {"摸牌", "焦点", "动作", "轮到你", "结算", "操作被拒"};
        String[] gameKeys = {"vibe_game_touch", "vibe_game_focus", "vibe_game_action",
                "vibe_game_turn", "vibe_game_result", "vibe_game_deny"};
        String gameOff = getDisabledLabels(gameLabels, gameKeys);
        // For example, with touch and turn off and the rest on, this gives 已关闭 摸牌、轮到你，其余照常震动; a
        // null from getDisabledLabels selects 全部开启 instead.
        msg.append("棋牌桌面震动：").append(gameOff == null ? "全部开启" : "已关闭 " + gameOff + "，其余照常震动").append("\n");
        msg.append("震动与朗读、音效互不影响；手机系统里关掉触感反馈则全部不震。");
        summaryView.setText(msg.toString());
    }

    /** 返回 labels 中开关为关的项，顿号拼接；全开则返回 null */
    private String getDisabledLabels(String[] labels, String[] keys) {
        // labels must have at least as many entries as keys, since labels[i] is read for each key
        // i that is off; equal indexes pair a label with its key.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            if (!Prefs.getVibe(this, keys[i])) {
                // The separator goes before every label except the first, so there is no leading
                // or trailing 、.
                if (sb.length() > 0) sb.append("、");
                sb.append(labels[i]);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
