/*
 * Settings screen for broadcast voice: it loads each stored option from Prefs into switches, two
 * spinners and three seek bars, then attaches listeners so later user changes are written straight
 * back to Prefs. Switches and seek bars get their saved values before their listeners are
 * attached, so opening the screen neither re-saves them nor shows toasts. Each switch handler
 * saves its flag, shows a toast and calls updateSummary, which rebuilds the summary text from
 * Prefs rather than from the widgets. The per-game rows are built in code from GameTextParser's
 * key and name arrays, and the test button speaks through the BroadcastTts instance.
 */
package com.lanterel.app;

import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * 广播与语音设置：各项广播开关 + 语音角色选择（微软在线音色）及语速、音量、音调调整。
 */
public class BroadcastVoiceSettingsActivity extends AppCompatActivity {

    // 可选的中文微软神经语音，与 voiceLabels 一一对应。
    private static final String[] voiceIds = {
            "zh-CN-XiaoxiaoNeural",
            "zh-CN-YunxiNeural",
            "zh-CN-YunyangNeural",
            "zh-CN-XiaoyiNeural",
            "zh-CN-YunjianNeural",
            "zh-CN-YunxiaNeural",
            "zh-CN-liaoning-XiaobeiNeural",
            "zh-CN-shaanxi-XiaoniNeural"
    };
    /**
     * Index i is both the spinner position and the index into voiceIds, so the two arrays must
     * keep the same length and order; Prefs stores the id, never the label.
     */
    private static final String[] voiceLabels = {
            "晓晓 (Xiaoxiao)",
            "云希 (Yunxi)",
            "云扬 (Yunyang)",
            "晓伊 (Xiaoyi)",
            "云健 (Yunjian)",
            "云霞 (Yunxia)",
            "晓北·辽宁",
            "晓妮·陕西"
    };
    /**
     * The position in this array is the stored gift broadcast mode, so Prefs must hold 0, 1 or 2;
     * the spinner listener and updateSummary index this array directly with that value.
     */
    private static final String[] giftModeLabels = new String[]{"播放所有礼物广播", "只播送给我的礼物广播", "关闭所有礼物广播"};

    private Switch redPacketSwitch;
    private Switch coupleSwitch;
    private Switch winSwitch;
    private Switch screenSwitch;
    private Switch backgroundSwitch;
    private Spinner giftModeSpinner;

    private Spinner voiceSpinner;
    /**
     * Speed and pitch bars hold the stored value minus 50, while volume progress equals the stored
     * value.
     */
    private SeekBar speedSeekBar, volumeSeekBar, pitchSeekBar;
    private TextView speedText, volumeText, pitchText, summaryText;
    private Switch miningSwitch;
    /**
     * Filled by populateGameSwitches in the same order as GameTextParser.GAME_KEYS.
     */
    private final ArrayList<Switch> gameSwitches = new ArrayList<>();

    /**
     * Builds one tappable row per entry of GAME_KEYS and takes the title from GAME_NAMES at the
     * same index, so GAME_NAMES needs at least as many entries as GAME_KEYS.
     */
    private void populateGameSwitches() {
        LinearLayout container = findViewById(ResourceIds.resourceId2131361915);
        // Clearing both the container and the list first lets this run again without leaving
        // duplicate rows or stale switch references.
        container.removeAllViews();
        gameSwitches.clear();

        for (int i = 0; i < GameTextParser.GAME_KEYS.length; i++) {
            final String gameKey = GameTextParser.GAME_KEYS[i];
            final String gameName = GameTextParser.GAME_NAMES[i];

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            int padding = dpToPx(16);
            row.setPadding(padding, padding, padding, padding);
            row.setBackgroundColor(Color.parseColor("#221E2E"));
            row.setClickable(true);
            row.setFocusable(true);

            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = dpToPx(8);
            rowLp.setMargins(margin, margin, margin, margin);
            row.setLayoutParams(rowLp);

            TextView titleView = new TextView(this);
            titleView.setText(gameName + "广播");
            titleView.setTextSize(16);
            titleView.setTextColor(Color.WHITE);
            // Zero width with weight 1 lets the title take all the space left of the switch, which
            // keeps the switch on the right edge.
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f);
            row.addView(titleView, titleLp);

            Switch switchView = new Switch(this);
            // The switch ignores taps and focus, so the whole row is the one touch target; the
            // row's click handler flips it, and that fires the checked listener below.
            switchView.setClickable(false);
            switchView.setFocusable(false);
            // The saved state is applied before the listener is attached, so building the rows
            // does not save anything or show a toast.
            switchView.setChecked(Prefs.getGameBroadcastEnabled(this, gameKey));
            row.addView(switchView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            row.setOnClickListener(v -> switchView.setChecked(!switchView.isChecked()));
            switchView.setOnCheckedChangeListener((buttonView, isChecked) ->
                    onGameBroadcastChanged(gameKey, gameName, buttonView, isChecked));
            container.addView(row);
            gameSwitches.add(switchView);
        }
    }

    /**
     * Scales by screen density and rounds, e.g. 16 dp at density 2.0 gives 32 px, and 8 dp at
     * density 1.5 gives 12 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Saves first, so the updateSummary call at the end already reads the new value for this game.
     */
    private void onGameBroadcastChanged(String gameKey, String gameName, android.widget.CompoundButton buttonView, boolean isChecked) {
        Prefs.setGameBroadcastEnabled(this, gameKey, isChecked);
        ToastUtil.showToast(this, isChecked ? ("已开启" + gameName + "广播") : ("已关闭" + gameName + "广播"));
        updateSummary();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_voice_settings);

        redPacketSwitch = findViewById(ResourceIds.resourceId2131363376);
        miningSwitch = findViewById(ResourceIds.resourceId2131363372);
        voiceSpinner = findViewById(ResourceIds.resourceId2131363330);
        speedSeekBar = findViewById(ResourceIds.resourceId2131363283);
        volumeSeekBar = findViewById(ResourceIds.resourceId2131363284);
        pitchSeekBar = findViewById(ResourceIds.resourceId2131363281);
        speedText = findViewById(ResourceIds.resourceId2131363664);
        volumeText = findViewById(ResourceIds.resourceId2131363687);
        pitchText = findViewById(ResourceIds.resourceId2131363622);
        summaryText = findViewById(ResourceIds.resourceId2131363668);
        giftModeSpinner = findViewById(ResourceIds.resourceId2131363328);
        coupleSwitch = findViewById(ResourceIds.resourceId2131363366);
        winSwitch = findViewById(ResourceIds.resourceId2131363385);
        screenSwitch = findViewById(ResourceIds.resourceId2131363378);
        backgroundSwitch = findViewById(ResourceIds.resourceId2131363360);

        // Each row click only flips its switch; saving and toasts happen in that switch's checked
        // listener, so tapping the row or the switch takes the same path.
        findViewById(ResourceIds.resourceId2131361924).setOnClickListener(v -> onBackClick(v));
        findViewById(ResourceIds.resourceId2131363226).setOnClickListener(v -> onRedPacketRowClick(v));
        findViewById(ResourceIds.resourceId2131363221).setOnClickListener(v -> miningSwitch.setChecked(!miningSwitch.isChecked()));
        findViewById(ResourceIds.resourceId2131363213).setOnClickListener(v -> onCoupleRowClick(v));
        findViewById(ResourceIds.resourceId2131363238).setOnClickListener(v -> winSwitch.setChecked(!winSwitch.isChecked()));
        findViewById(ResourceIds.resourceId2131363229).setOnClickListener(v -> onScreenRowClick(v));
        findViewById(ResourceIds.resourceId2131363205).setOnClickListener(v -> backgroundSwitch.setChecked(!backgroundSwitch.isChecked()));
        // Game rows must exist before updateSummary runs at the end, although the summary reads
        // game flags from Prefs, not from these switches.
        populateGameSwitches();

        // 语音角色下拉
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, voiceLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        voiceSpinner.setAdapter(adapter);
        String saved = Prefs.getBroadcastTtsVoice(this);
        // If the saved id matches no entry, including a null value, the spinner falls back to the
        // first voice.
        int idx = 0;
        for (int i = 0; i < voiceIds.length; i++) {
            if (voiceIds[i].equals(saved)) { idx = i; break; }
        }
        voiceSpinner.setSelection(idx);

        // 语速/音量/音调
        int speed = Prefs.getBroadcastTtsSpeed(this);
        int volume = Prefs.getBroadcastTtsVolume(this);
        int pitch = Prefs.getBroadcastTtsPitch(this);
        // 语速、音调的进度条从 50 起算（进度 = 数值 - 50），音量直接对应进度
        speedSeekBar.setMax(150); speedSeekBar.setProgress(speed - 50);
        volumeSeekBar.setMax(100); volumeSeekBar.setProgress(volume);
        pitchSeekBar.setMax(150); pitchSeekBar.setProgress(pitch - 50);
        speedText.setText(String.valueOf(speed));
        volumeText.setText(String.valueOf(volume));
        pitchText.setText(String.valueOf(pitch));

        // 各开关初始状态
        redPacketSwitch.setChecked(Prefs.getRedPacketEnabled(this));
        miningSwitch.setChecked(Prefs.getMiningBroadcastEnabled(this));
        coupleSwitch.setChecked(Prefs.getCoupleNotifyEnabled(this));
        winSwitch.setChecked(Prefs.getWinBroadcastEnabled(this));
        screenSwitch.setChecked(Prefs.getScreenBroadcastEnabled(this));
        backgroundSwitch.setChecked(Prefs.getBackgroundBroadcastEnabled(this));

        // 礼物广播模式下拉（全部/仅我的/关闭）
        ArrayAdapter<String> giftModeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, giftModeLabels);
        giftModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        giftModeSpinner.setAdapter(giftModeAdapter);
        // 恢复已保存的礼物广播模式
        giftModeSpinner.setSelection(Prefs.getGiftBroadcastMode(this));
        // 记录页面创建时间，用于忽略初始化阶段的选中回调
        final long startTime = SystemClock.elapsedRealtime();
        // 布局完成后再按保存值恢复一次
        giftModeSpinner.post(() -> restoreGiftMode());

        backgroundSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                onBackgroundChanged(buttonView, isChecked));

        screenSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                onScreenChanged(buttonView, isChecked));

        redPacketSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                onRedPacketChanged(buttonView, isChecked));
        miningSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                onMiningChanged(buttonView, isChecked));
        // Compares the new position with the saved mode instead of the previous widget state, so
        // only real changes are stored.
        giftModeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // 与已保存的值比较
                int oldMode = Prefs.getGiftBroadcastMode(BroadcastVoiceSettingsActivity.this);
                // This early return is also what ends the cycle when the revert below calls
                // setSelection with the saved mode.
                if (position == oldMode) return; // 值根本没变，跳过
                // 页面创建后 500ms 内的选中视为初始化回调，恢复保存值
                if (SystemClock.elapsedRealtime() - startTime < 500) {
                    giftModeSpinner.setSelection(oldMode);
                    return;
                }
                // Only reached after the 500 ms window, with a position that differs from the
                // saved one.
                Prefs.setGiftBroadcastMode(BroadcastVoiceSettingsActivity.this, position);
                ToastUtil.showToast(BroadcastVoiceSettingsActivity.this, "礼物广播模式：" + giftModeLabels[position]);
                updateSummary();
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });

        coupleSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                onCoupleNotifyChanged(buttonView, isChecked));

        winSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                onWinBroadcastChanged(buttonView, isChecked));

        // Maps the position back to an id; the spinner also reports its selection once after
        // layout, which writes the current id, so an unmatched saved id is replaced by the first
        // voice. The summary shows no voice, so updateSummary is not called.
        voiceSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                Prefs.setBroadcastTtsVoice(BroadcastVoiceSettingsActivity.this, voiceIds[position]);
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener() {
            @Override void onProgressApplied(int value) {
                // Reverses the offset, e.g. progress 70 is stored as speed 120.
                int speed = value + 50;
                speedText.setText(String.valueOf(speed));
                Prefs.setBroadcastTtsSpeed(BroadcastVoiceSettingsActivity.this, speed);
            }
        });
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener() {
            @Override void onProgressApplied(int value) {
                // Volume progress is stored as is, from 0 to 100.
                volumeText.setText(String.valueOf(value));
                Prefs.setBroadcastTtsVolume(BroadcastVoiceSettingsActivity.this, value);
            }
        });
        pitchSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener() {
            @Override void onProgressApplied(int value) {
                // Same offset as speed: progress 0 to 150 is stored as pitch 50 to 200.
                int pitch = value + 50;
                pitchText.setText(String.valueOf(pitch));
                Prefs.setBroadcastTtsPitch(BroadcastVoiceSettingsActivity.this, pitch);
            }
        });

        Button testBtn = findViewById(ResourceIds.resourceId2131362024);
        testBtn.setOnClickListener(v -> onTestVoiceClick(v));

        updateSummary();
    }

    /**
     * Forwards only changes made by the user, so setProgress calls made in code never write to
     * Prefs or change the labels.
     */
    private abstract static class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) onProgressApplied(progress);
        }
        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        abstract void onProgressApplied(int progress);
    }

    private void onBackClick(View v) { finish(); }

    private void onRedPacketRowClick(View v) {
        redPacketSwitch.setChecked(!redPacketSwitch.isChecked());
    }

    private void onCoupleRowClick(View v) {
        coupleSwitch.setChecked(!coupleSwitch.isChecked());
    }

    private void onScreenRowClick(View v) {
        screenSwitch.setChecked(!screenSwitch.isChecked());
    }

    // 按已保存的值恢复礼物广播模式下拉
    private void restoreGiftMode() { giftModeSpinner.setSelection(Prefs.getGiftBroadcastMode(this)); }

    /**
     * Turning this on also speaks a short sample through speakRedPacket; turning it off only shows
     * a toast.
     */
    private void onRedPacketChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
        Prefs.setRedPacketEnabled(this, isChecked);
        if (isChecked) {
            ToastUtil.showToast(this, "已开启红包广场广播");
            BroadcastTts.getInstance(this).speakRedPacket("红包广场广播已开启");
        } else {
            ToastUtil.showToast(this, "已关闭红包广场广播");
        }
        updateSummary();
    }

    /**
     * Same pattern as the red packet switch, with the sample spoken through speakMining.
     */
    private void onMiningChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
        Prefs.setMiningBroadcastEnabled(this, isChecked);
        if (isChecked) {
            ToastUtil.showToast(this, "已开启寻宝挖矿广播");
            BroadcastTts.getInstance(this).speakMining("寻宝挖矿广播已开启");
        } else {
            ToastUtil.showToast(this, "已关闭寻宝挖矿广播");
        }
        updateSummary();
    }

    // 情侣音效开关：保存设置并提示
    private void onCoupleNotifyChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
        Prefs.setCoupleNotifyEnabled(this, isChecked);
        if (isChecked) {
            ToastUtil.showToast(this, "已开启情侣音效，结成情侣的贺词和情侣互动音效照常播报");
        } else {
            ToastUtil.showToast(this, "已关闭情侣音效，结成情侣的贺词和情侣互动音效不再播报");
        }
        updateSummary();
    }

    // 中奖广播开关：保存设置并提示
    private void onWinBroadcastChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
        Prefs.setWinBroadcastEnabled(this, isChecked);
        if (isChecked) {
            ToastUtil.showToast(this, "已开启中奖广播，谁在哪中奖的喜报全服广播照常播报");
        } else {
            ToastUtil.showToast(this, "已关闭中奖广播，谁在哪中奖的喜报全服广播不再播报");
        }
        updateSummary();
    }

    /**
     * Speaks a general sample through speak, and the red packet sample only when that broadcast is
     * enabled, reading the saved flag rather than the switch.
     */
    private void onTestVoiceClick(View v) {
        BroadcastTts.getInstance(this).speak("测试：金花有人开房间");
        if (Prefs.getRedPacketEnabled(this)) {
            BroadcastTts.getInstance(this).speakRedPacket("测试：红包广场有红包");
        }
        ToastUtil.showToast(this, "正在试听（微软在线语音）…");
    }

    // 锁屏播放广播开关：保存设置并提示
    private void onScreenChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
        Prefs.setScreenBroadcastEnabled(this, isChecked);
        if (isChecked) {
            ToastUtil.showToast(this, "已开启锁屏播放广播：锁屏后广播照常播报");
        } else {
            ToastUtil.showToast(this, "已关闭锁屏播放广播：锁屏后广播和朗读全部静音");
        }
        updateSummary();
    }

    // 后台播放广播开关：保存设置并提示
    private void onBackgroundChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
        Prefs.setBackgroundBroadcastEnabled(this, isChecked);
        if (isChecked) {
            ToastUtil.showToast(this, "已开启后台播放广播：切到后台也照常播报");
        } else {
            ToastUtil.showToast(this, "已关闭后台播放广播：离开本应用切到后台后，广播和朗读全部静音");
        }
        updateSummary();
    }

    // 把当前所有开关和模式状态拼成摘要文字展示给用户
    private void updateSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("系统广播（世界广播 / 系统公告）始终播报，不可关闭；礼物类播报按礼物广播模式控制。\n");
        sb.append("红包广场：").append(Prefs.getRedPacketEnabled(this) ? "已开启（红包广场有红包时语音播报）" : "已关闭").append("\n");
        // Collects the names of disabled games joined by "、", e.g. if only the second and third
        // keys are off, both names appear in that order; an empty result shows that all games are
        // on.
        StringBuilder disabledGames = new StringBuilder();
        for (int i = 0; i < GameTextParser.GAME_KEYS.length; i++) {
            if (!Prefs.getGameBroadcastEnabled(this, GameTextParser.GAME_KEYS[i])) {
                if (disabledGames.length() > 0) disabledGames.append("、");
                disabledGames.append(GameTextParser.GAME_NAMES[i]);
            }
        }
        sb.append("玩法广播：")
                .append(disabledGames.length() == 0 ? "全部开启" : ("已关闭 " + disabledGames + "，其余玩法照常播报"))
                .append("\n");
        int mode = Prefs.getGiftBroadcastMode(this);
        // The stored mode is used as an index, so it must lie in 0 to 2, matching the spinner
        // positions.
        sb.append("礼物广播模式：").append(giftModeLabels[mode]).append("\n");
        sb.append("情侣音效：").append(Prefs.getCoupleNotifyEnabled(this) ? "已开启（结成情侣的全服贺词和情侣互动音效照常播报）" : "已关闭（结成情侣的贺词和情侣互动音效不再播报）").append("\n");
        sb.append("中奖广播：").append(Prefs.getWinBroadcastEnabled(this) ? "已开启（谁在哪中奖的喜报全服广播照常播报）" : "已关闭（谁在哪中奖的喜报全服广播不再播报；其余系统广播不受影响）").append("\n");
        sb.append("锁屏播放广播：").append(Prefs.getScreenBroadcastEnabled(this) ? "已开启（手机锁屏后广播照常播报）" : "已关闭（手机锁屏后广播和朗读全部静音；音乐/听书/语音消息不受影响）").append("\n");
        sb.append("后台播放广播：").append(Prefs.getBackgroundBroadcastEnabled(this) ? "已开启（切到后台仍照常播报）" : "已关闭（离开本应用切到后台后广播和朗读全部静音；音乐/听书/语音消息不受影响）").append("\n");
        sb.append("朗读引擎：微软在线神经语音（免费），失败自动回落系统离线语音。");
        // Replaces the whole text each time, so nothing from earlier summaries is kept.
        summaryText.setText(sb.toString());
    }
}
