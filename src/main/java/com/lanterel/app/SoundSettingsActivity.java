/*
 * Shows and saves the user's sound preferences: a master switch, a volume bar, a chat switch with
 * two dependent chat switches, and four event switches. Each control is first set from the value
 * stored in Prefs and only then given a listener, so opening the screen never writes a value or
 * plays a sound. Every listener writes its value to Prefs and then gives feedback: a toast, plus a
 * preview sound through SoundManager when the option is switched on. Clicking a row toggles its
 * switch, and that fires the same listener as touching the switch itself.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SoundSettingsActivity extends AppCompatActivity {

    private Switch soundSwitch, chatSwitch, worldMsgSwitch, friendMsgSwitch, betSwitch, tableSwitch, redPacketSwitch, friendOnlineSwitch;
    private SeekBar volumeSeekBar;
    private TextView volumeText;
    /**
     * These two rows depend on the chat switch: updateRowAlpha dims them, and their click handlers
     * refuse to toggle while chat sound is off.
     */
    private View worldMsgRow, friendMsgRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_settings);

        soundSwitch = findViewById(R.id.sound_switch);
        volumeSeekBar = findViewById(R.id.volume_seekbar);
        volumeText = findViewById(R.id.volume_text);
        chatSwitch = findViewById(R.id.chat_sound_switch);
        worldMsgSwitch = findViewById(R.id.world_msg_switch);
        friendMsgSwitch = findViewById(R.id.friend_msg_switch);
        betSwitch = findViewById(R.id.bet_sound_switch);
        tableSwitch = findViewById(R.id.table_sound_switch);
        redPacketSwitch = findViewById(R.id.red_packet_sound_switch);
        friendOnlineSwitch = findViewById(R.id.friend_online_sound_switch);
        worldMsgRow = findViewById(R.id.world_msg_row);
        friendMsgRow = findViewById(R.id.friend_msg_row);

        // Back
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());

        // Sound switch
        boolean enabled = Prefs.getSoundEnabled(this);
        // The stored value is set before the listener is attached below, so this setChecked saves
        // nothing and shows no toast.
        soundSwitch.setChecked(enabled);
        // 点击行也能触发开关
        findViewById(R.id.sound_row).setOnClickListener(v -> soundSwitch.setChecked(!soundSwitch.isChecked()));
        // The value is saved first, so anything reading Prefs right after the toggle already sees
        // the new state; only turning sound on plays a preview.
        soundSwitch.setOnCheckedChangeListener((btn, checked) -> {
            Prefs.setSoundEnabled(this, checked);
            if (checked) {
                ToastUtil.showToast(this, "已开启音效");
                SoundManager.getInstance(this).playRaw(R.raw.sound_preview);
            } else {
                ToastUtil.showToast(this, "已关闭音效，所有声音静默");
            }
        });

        // Volume
        int volume = Prefs.getSoundVolume(this);
        // As with the switches, progress is restored before the listener exists, so this call
        // doesn't write the volume back.
        volumeSeekBar.setProgress(volume);
        volumeText.setText(volume + "%");

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs on every step of a drag and for changes made in code, since fromUser
                // is never checked, so the volume is saved many times during one drag.
                volumeText.setText(progress + "%");
                Prefs.setSoundVolume(SoundSettingsActivity.this, progress);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            // The preview plays once, when the drag ends rather than on each step, and only if the
            // master sound switch is on.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // 拖动结束后预览音效
                if (Prefs.getSoundEnabled(SoundSettingsActivity.this)) {
                    SoundManager.getInstance(SoundSettingsActivity.this).playRaw(R.raw.sound_preview);
                }
            }
        });

        // Chat sound
        chatSwitch.setChecked(Prefs.getChatSound(this));
        findViewById(R.id.chat_sound_row).setOnClickListener(v -> chatSwitch.setChecked(!chatSwitch.isChecked()));
        chatSwitch.setOnCheckedChangeListener((btn, checked) -> {
            Prefs.setChatSound(this, checked);
            // The dimming is refreshed right after saving so the two dependent rows change look as
            // soon as chat sound changes.
            updateRowAlpha();
            if (checked) {
                ToastUtil.showToast(this, "已开启聊天音效");
                SoundManager.getInstance(this).playRaw(R.raw.chat_message);
            } else {
                ToastUtil.showToast(this, "已关闭聊天音效，世界聊天和好友聊天的提示音都将静默");
            }
        });

        // World message
        worldMsgSwitch.setChecked(Prefs.getWorldMsgSound(this));
        // The guard is on the row's click only; while chat sound is off the row shows a hint toast
        // and leaves the world switch as it is.
        worldMsgRow.setOnClickListener(v -> {
            if (!chatSwitch.isChecked()) {
                ToastUtil.showToast(this, "请先打开上面的聊天音效");
                return;
            }
            worldMsgSwitch.setChecked(!worldMsgSwitch.isChecked());
        });
        // This listener saves whatever state it gets and does not look at the chat switch, so
        // turning chat off leaves the stored world setting unchanged.
        worldMsgSwitch.setOnCheckedChangeListener((btn, checked) -> {
            Prefs.setWorldMsgSound(this, checked);
            if (checked) {
                ToastUtil.showToast(this, "已开启世界聊天音效");
                SoundManager.getInstance(this).playRaw(R.raw.chat_message);
            } else {
                ToastUtil.showToast(this, "已关闭世界聊天音效");
            }
        });

        // Friend message
        friendMsgSwitch.setChecked(Prefs.getFriendMsgSound(this));
        friendMsgRow.setOnClickListener(v -> {
            if (!chatSwitch.isChecked()) {
                ToastUtil.showToast(this, "请先打开上面的聊天音效");
                return;
            }
            friendMsgSwitch.setChecked(!friendMsgSwitch.isChecked());
        });
        friendMsgSwitch.setOnCheckedChangeListener((btn, checked) -> {
            Prefs.setFriendMsgSound(this, checked);
            if (checked) {
                ToastUtil.showToast(this, "已开启好友聊天音效");
                SoundManager.getInstance(this).playRaw(R.raw.friend_message);
            } else {
                ToastUtil.showToast(this, "已关闭好友聊天音效");
            }
        });

        // Bet sound
        betSwitch.setChecked(Prefs.getBetSound(this));
        findViewById(R.id.bet_sound_row).setOnClickListener(v -> betSwitch.setChecked(!betSwitch.isChecked()));
        betSwitch.setOnCheckedChangeListener((btn, checked) -> {
            Prefs.setBetSound(this, checked);
            if (checked) {
                ToastUtil.showToast(this, "已开启下注游戏音效");
                SoundManager.getInstance(this).playRaw(R.raw.bet);
            } else {
                ToastUtil.showToast(this, "已关闭下注游戏音效");
            }
        });

        // Table sound
        tableSwitch.setChecked(Prefs.getTableSound(this));
        findViewById(R.id.table_sound_row).setOnClickListener(v -> tableSwitch.setChecked(!tableSwitch.isChecked()));
        tableSwitch.setOnCheckedChangeListener((btn, checked) -> {
            Prefs.setTableSound(this, checked);
            if (checked) {
                ToastUtil.showToast(this, "已开启牌桌游戏音效");
                SoundManager.getInstance(this).playRaw(R.raw.table);
            } else {
                ToastUtil.showToast(this, "已关闭牌桌游戏音效");
            }
        });

        // Red packet sound
        redPacketSwitch.setChecked(Prefs.getRedPacketSound(this));
        findViewById(R.id.red_packet_sound_row).setOnClickListener(v -> redPacketSwitch.setChecked(!redPacketSwitch.isChecked()));
        redPacketSwitch.setOnCheckedChangeListener((btn, checked) -> {
            Prefs.setRedPacketSound(this, checked);
            if (checked) {
                ToastUtil.showToast(this, "已开启红包音效");
                SoundManager.getInstance(this).playRaw(R.raw.red_packet);
            } else {
                ToastUtil.showToast(this, "已关闭红包音效");
            }
        });

        // Friend online sound
        friendOnlineSwitch.setChecked(Prefs.getFriendOnlineSound(this));
        findViewById(R.id.friend_online_sound_row).setOnClickListener(v -> friendOnlineSwitch.setChecked(!friendOnlineSwitch.isChecked()));
        friendOnlineSwitch.setOnCheckedChangeListener((btn, checked) -> {
            Prefs.setFriendOnlineSound(this, checked);
            if (checked) {
                ToastUtil.showToast(this, "已开启好友上线音效");
                SoundManager.getInstance(this).playRaw(R.raw.friend_online);
            } else {
                ToastUtil.showToast(this, "已关闭好友上线音效");
            }
        });

        // The chat listener did not run when the stored state was restored, so the starting
        // dimming has to be set here once.
        updateRowAlpha();
    }

    private void updateRowAlpha() {
        boolean on = chatSwitch.isChecked();
        // Only the look changes: rows go to 45% opacity while chat sound is off, but they stay
        // clickable so their guard can show its hint.
        worldMsgRow.setAlpha(on ? 1.0f : 0.45f);
        friendMsgRow.setAlpha(on ? 1.0f : 0.45f);
    }
}
