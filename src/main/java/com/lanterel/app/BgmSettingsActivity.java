/*
 * Lets the player change background-music settings: the main music switch, the card-game music
 * switch, and the volume slider. Stored values from Prefs set the controls' starting state before
 * their listeners are attached. Each change is then written back to Prefs and applied at once
 * through BackgroundMusicManager, and a replay button restarts the current track when music is
 * enabled.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 音乐设置：
 * - 背景音乐开关；
 * - 棋牌游戏背景音乐开关；
 * - 背景音乐音量。
 */
public class BgmSettingsActivity extends AppCompatActivity {

    private Switch bgMusicSwitch;

    private Switch cardBgmSwitch;

    private SeekBar volumeSeekBar;
    private TextView volumeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bgm_settings);

        bgMusicSwitch = findViewById(R.id.sw_bg_music);
        volumeSeekBar = findViewById(R.id.seek_volume);
        volumeText = findViewById(R.id.tv_volume_value);
        Button btnReplay = findViewById(R.id.btn_replay);
        findViewById(R.id.btn_back).setOnClickListener(v -> onBackClicked(v));

        // 初始化开关状态
        boolean enabled = Prefs.getBgMusicEnabled(this);
        // The checked state is set before the listener is attached, so loading the stored value
        // neither re-saves it nor shows a toast.
        bgMusicSwitch.setChecked(enabled);

        // 点整行也能切换
        findViewById(R.id.r_bg_music).setOnClickListener(v -> toggleBgMusic(v));
        // 开关本身切换时保存状态 + 即时作用
        bgMusicSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onBgMusicToggled(buttonView, isChecked));

        cardBgmSwitch = findViewById(R.id.sw_card_bgm);
        boolean cardBgmOn = Prefs.getCardBgmEnabled(this);
        // Same ordering as the main switch: restore the stored state first, then listen.
        cardBgmSwitch.setChecked(cardBgmOn);
        // 点整行也能切换
        findViewById(R.id.r_card_bgm).setOnClickListener(v -> toggleCardBgm(v));
        cardBgmSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onCardBgmToggled(buttonView, isChecked));

        // 初始化音量滑块
        int vol = Prefs.getBgMusicVolume(this);
        // The progress is set before the change listener exists, so the initial value does not
        // call setVolume.
        volumeSeekBar.setProgress(vol);
        volumeText.setText(vol + "%");
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // The listener ignores fromUser, so every progress change, whether user or
                // programmatic, updates the label and the player volume.
                volumeText.setText(progress + "%");
                // 拖动时实时生效
                BackgroundMusicManager.get(BgmSettingsActivity.this).setVolume(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });

        // The replay button is wired only if the layout contains it.
        if (btnReplay != null) {
            btnReplay.setOnClickListener(v -> replayBgMusic(v));
        }
    }

    private void onBackClicked(View v) { finish(); }

    private void toggleBgMusic(View v) {
        // setChecked fires the switch's change listener when the state flips, so a row tap follows
        // the same save-and-apply path as tapping the switch.
        bgMusicSwitch.setChecked(!bgMusicSwitch.isChecked());
    }

    private void onBgMusicToggled(android.widget.CompoundButton buttonView, boolean isChecked) {
        // The preference is saved before the music manager is told, so the stored flag and
        // playback stay in step.
        Prefs.setBgMusicEnabled(this, isChecked);
        BackgroundMusicManager.get(this).setEnabled(isChecked);
        ToastUtil.showToast(this, isChecked ? "已开启背景音乐" : "已关闭背景音乐");
    }

    private void toggleCardBgm(View v) {
        cardBgmSwitch.setChecked(!cardBgmSwitch.isChecked());
    }

    private void onCardBgmToggled(android.widget.CompoundButton buttonView, boolean isChecked) {
        Prefs.setCardBgmEnabled(this, isChecked);
        BackgroundMusicManager.get(this).setCardEnabled(isChecked);
        ToastUtil.showToast(this, isChecked ? "已开启棋牌游戏背景音乐" : "已关闭棋牌游戏背景音乐");
    }

    private void replayBgMusic(View v) {
        // The check reads the stored flag rather than the switch; toggling always writes Prefs
        // first, so the two agree.
        if (!Prefs.getBgMusicEnabled(this)) {
            ToastUtil.showToast(this, "请先开启背景音乐");
            return;
        }
        BackgroundMusicManager.get(this).replay();
        ToastUtil.showToast(this, "已重新播放当前背景音乐");
    }
}
