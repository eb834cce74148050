/*
 * Lets the user turn spoken announcements on or off and pick a speech engine. For the built-in
 * engine it also lets them choose a speaker and tune rate, volume and pitch, saving each choice to
 * Prefs and passing engine and speaker changes to the TtsManager singleton. onCreate loads saved
 * values into the widgets before it attaches the switch listener, so restoring state saves
 * nothing. Engine readiness and voice loading report back through callbacks, and each one is moved
 * to the main thread before it touches views. currentEngine is shared by the picker, the spinner
 * and panel visibility, and the two spinner fields keep programmatic selections from being handled
 * as user picks.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VoiceSettingsActivity extends AppCompatActivity {

    private Switch    enableSwitch;
    private TextView  engineNameView;
    private TextView  statusView;
    private LinearLayout detailsLayout;
    private Spinner   engineSpinner;
    private SeekBar   rateBar, volumeBar, pitchBar;
    private TextView  rateLabel, volumeLabel, pitchLabel;
    private Button    testButton;
    /** 当前选择的 TTS 引擎包名；空字符串表示默认系统语音 */
    private String    currentEngine = "";
    /** 为 true 时才响应发音人下拉框的选择；程序赋值期间为 false，避免误触发 */
    private boolean   spinnerListening = false;
    /** 程序设置的下拉框位置，布局后回调到该位置时忽略一次；-1 表示无 */
    private int       ignoredSelection = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_settings);
        enableSwitch    = findViewById(R.id.enableSwitch);
        engineNameView  = findViewById(R.id.engineNameText);
        statusView      = findViewById(R.id.statusText);
        // This row is looked up here but only shown or hidden in onResume, which runs after
        // onCreate, so its visibility is rechecked each time the screen comes back to the front.
        systemSettingsRow = findViewById(R.id.systemSettingsRow);
        detailsLayout   = findViewById(R.id.detailsLayout);
        engineSpinner   = findViewById(R.id.engineSpinner);
        rateBar         = findViewById(R.id.rateBar);
        volumeBar       = findViewById(R.id.volumeBar);
        pitchBar        = findViewById(R.id.pitchBar);
        rateLabel       = findViewById(R.id.rateLabel);
        volumeLabel     = findViewById(R.id.volumeLabel);
        pitchLabel      = findViewById(R.id.pitchLabel);
        testButton      = findViewById(R.id.testButton);

        findViewById(R.id.close_button).setOnClickListener(this::onCloseClicked);
        findViewById(R.id.btnChooseEngine).setOnClickListener(this::onChooseEngineClicked);
        // 点整行切换开关：setChecked 会触发开关的回调，走统一的处理路径
        findViewById(R.id.enableRow).setOnClickListener(v ->
                enableSwitch.setChecked(!enableSwitch.isChecked()));
        // 读取配置
        boolean on = Prefs.getTtsEnabled(this);
        // The switch listener is attached at the end of onCreate, so restoring the saved state
        // here neither writes Prefs nor shows a toast.
        enableSwitch.setChecked(on);
        currentEngine = Prefs.getTtsEngine(this);

        // 初始化 SeekBar 拉条
        bindSeekBar(rateBar, rateLabel, Prefs.getTtsRate(this),    this::onRateChanged);
        bindSeekBar(volumeBar, volumeLabel, Prefs.getTtsVolume(this), this::onVolumeChanged);
        bindSeekBar(pitchBar,  pitchLabel,  Prefs.getTtsPitch(this),  this::onPitchChanged);

        testButton.setOnClickListener(v -> {
            TtsManager.getInstance(this).speakNow("这是语音测试，语速音量音高都可以调节，一二三四五六七八九十。");
            ToastUtil.showToast(this, "正在试听…");
        });

        findViewById(R.id.btnReinstall).setOnClickListener(this::onReinstallClicked);
        engineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 只响应用户手动操作（忽略程序调用 setSelection 引发的回调）
                if (!spinnerListening) return;
                // ignoredSelection is read and reset before the comparison, so it suppresses at
                // most one callback: if populateEngineSpinner selected index 2, the first callback
                // for 2 is dropped and every later pick goes through.
                int ignored = ignoredSelection;
                ignoredSelection = -1;
                if (position == ignored) return;
                List<String> ids = TtsManager.getInstance(VoiceSettingsActivity.this).getSpeakerInternalNames();
                // The spinner shows getSpeakerNames, but the id comes from getSpeakerInternalNames
                // at the same index; the bounds check skips the pick when the id list is shorter.
                if (position >= 0 && position < ids.size()) {
                    String label = parent.getItemAtPosition(position).toString();
                    // 先设发音人，再朗读预览
                    TtsManager.getInstance(VoiceSettingsActivity.this).setSpeaker(ids.get(position));
                    TtsManager.getInstance(VoiceSettingsActivity.this).speakQueued("已切换到" + label);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Passing false only hides the details panel; the controls keep whatever enabled state
        // they already had.
        setControlsEnabled("__builtin_nuance__".equals(currentEngine));

        // 内置引擎时加载其发音人；否则等引擎就绪后再填充下拉框
        if ("__builtin_nuance__".equals(currentEngine)) {
            installBuiltinEngine();
        } else {
            TtsManager tm = TtsManager.getInstance(this);
            // The callback is moved to the main thread because populateEngineSpinner replaces the
            // spinner's adapter.
            tm.runWhenReady(() -> runOnUiThread(this::populateEngineSpinner));
        }
        engineNameView.setText(engineDisplayName(currentEngine));
        refreshStatus();

        enableSwitch.setOnCheckedChangeListener((btn, isOn) -> {
            TtsManager tm = TtsManager.getInstance(this);
            // If the switch is turned on while no engine is usable, this branch undoes it. The
            // nested setChecked(false) re-enters this listener with isOn false, which saves false
            // and shows the turned-off toast in addition to the message above, and then this
            // branch saves false again and refreshes the status.
            if (isOn && tm.isEnginesExhausted()) {
                // 用户想打开但仍无可用引擎 → 恢复开关，提示手动选择引擎
                ToastUtil.showToast(this, "仍未检测到可用语音引擎，请先点「选择引擎」手动选一个");
                enableSwitch.setChecked(false);
                Prefs.setTtsEnabled(this, false);
                refreshStatus();
                return;
            }
            Prefs.setTtsEnabled(this, isOn);
            if (isOn) {
                ToastUtil.showToast(this, "已开启语音朗读");
                tm.speakQueued("已开启语音朗读");
            } else {
                ToastUtil.showToast(this, "已关闭语音朗读");
            }
        });
    }

    /**
     * Opens the system text-to-speech settings screen by its action string. If no activity handles
     * it, startActivity throws, and the catch shows a fallback message instead. updateSystemTtsRow
     * installs this as the click handler only when the app is the default synthesizer.
     */
    private void openSystemTtsSettings(View v) {
        try {
            Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            ToastUtil.showToast(this, "请在系统设置里把默认引擎改回系统语音");
        } catch (Exception ex) {
            ToastUtil.showToast(this, "无法打开系统文字转语音输出设置，可尝试卸载重装本应用恢复");
        }
    }

    /** 将引擎状态写入状态文字 */
    private void showEngineStatus(TtsManager tm) {
        if (tm.isEnginesExhausted()) {
            statusView.setText("仍未检测到可用引擎，请点「选择引擎」手动选一个");
        } else {
            statusView.setText("语音引擎已就绪 （" + tm.getCurrentEngine() + "）");
        }
    }

    /** 在主线程刷新状态显示 */
    private void refreshEngineStatus(TtsManager tm) {
        runOnUiThread(() -> showEngineStatus(tm));
    }

    /** 弹出引擎选单，允许用户手动改引擎 */
    private void showEnginePicker() {
        TtsManager tm = TtsManager.getInstance(this);
        Map<String, String> choices = tm.getEngineChoices();
        // keySet and values of the same map iterate in matching order, so labels.get(i) names the
        // package at pkgs.get(i), and the dialog's which index selects both.
        List<String> labels = new ArrayList<>(choices.keySet());
        List<String> pkgs  = new ArrayList<>(choices.values());
        int cur = 0;
        for (int i = 0; i < pkgs.size(); i++) if (pkgs.get(i).equals(currentEngine)) { cur = i; break; }
        new AlertDialog.Builder(this)
                .setTitle("选择语音引擎")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (which < 0 || which >= pkgs.size()) return;
                    // The engine is applied to TtsManager and saved before the views update, so
                    // the name, the panel and the later status refresh all reflect this pick.
                    currentEngine = pkgs.get(which);
                    tm.setEngine(currentEngine);
                    Prefs.setTtsEngine(this, currentEngine);
                    engineNameView.setText(engineDisplayName(currentEngine));
                    setControlsEnabled("__builtin_nuance__".equals(currentEngine));
                    if ("__builtin_nuance__".equals(currentEngine)) installBuiltinEngine();
                    // The preview phrase depends on the pick: an empty package means the default
                    // system voice, the built-in id means the offline voice, and anything else
                    // reuses the label shown in the dialog.
                    String label = currentEngine.isEmpty() ? "已选择默认系统语音"
                            : ("__builtin_nuance__".equals(currentEngine) ? "已选择内置离线语音" : "已选择 " + labels.get(which));
                    ToastUtil.showToast(this, "正在切换引擎…");
                    // 第三方引擎多为联网合成，播报有延迟，给出提示
                    if (!currentEngine.isEmpty() && !"__builtin_nuance__".equals(currentEngine)) {
                        ToastUtil.showToast(this, "提示：第三方引擎多为联网合成，游戏播报可能明显延迟；追求响应速度建议选「内置离线语音」");
                    }
                    // 延迟朗读测试，等引擎切换完成后再说话
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> speakTestPhrase(label), 1200);
                    refreshStatus();
                })
                .show();
    }

    /** 填充发音人下拉框 */
    private void populateEngineSpinner() {
        TtsManager tm = TtsManager.getInstance(this);
        List<String> names = tm.getSpeakerNames();
        // With no speakers, the spinner is disabled and spinnerListening is cleared, so no
        // selection is handled until a later load fills the list.
        if (names == null || names.isEmpty()) {
            engineSpinner.setEnabled(false);
            spinnerListening = false;
            return;
        }
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        engineSpinner.setAdapter(ad);
        // 选中当前发音人，赋值期间不响应选择回调
        List<String> ids = tm.getSpeakerInternalNames();
        String cur = tm.getSpeaker();
        int idx = 0;
        // If the current speaker is not in the id list, idx stays 0 and the first speaker is shown
        // as selected.
        for (int i = 0; i < ids.size(); i++) if (ids.get(i).equals(cur)) { idx = i; break; }
        // The selection callback can arrive after layout, when spinnerListening is already true
        // again, so ignoredSelection is what stops that callback from calling setSpeaker and
        // speaking a preview.
        spinnerListening = false;
        ignoredSelection = idx;
        engineSpinner.setSelection(idx);
        spinnerListening = true;
        // 仅内置引擎可切换发音人
        engineSpinner.setEnabled("__builtin_nuance__".equals(currentEngine));
    }

    /** 加载内置引擎的发音人，完成后刷新下拉框 */
    private void installBuiltinEngine() {
        // The load finishes through a callback that is moved to the main thread before the spinner
        // is rebuilt. This runs at startup, after the built-in engine is picked and after a
        // reinstall.
        TtsManager.getInstance(this).loadVoicesAsync(() -> runOnUiThread(this::populateEngineSpinner));
    }

    /** 重新安装内置语音库 */
    private void onReinstallClicked(View v) {
        ToastUtil.showToast(this, "正在重装内置语音库…");
        TtsManager.getInstance(this).resetBuiltinVoices(this);
        // The spinner is refilled only while the built-in engine is current; otherwise the voices
        // are loaded when that engine is next picked.
        if ("__builtin_nuance__".equals(currentEngine)) installBuiltinEngine();
    }

    /** 给语速/音量/音高 SeekBar 注册拖动监听（仅用户拖动时保存，程序设置进度不会误保存） */
    private interface IntValueListener { void onValueChanged(int v); }
    /**
     * init shows in the label right away; after that the label follows every progress change, but
     * cb runs only when the user drags the bar.
     */
    private void bindSeekBar(SeekBar bar, TextView label, int init, IntValueListener cb) {
        bar.setProgress(init);
        label.setText(String.valueOf(init));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                label.setText(String.valueOf(p));
                if (fromUser) cb.onValueChanged(p);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
    }

    /** 内置引擎时显示详情面板并启用其控件，否则隐藏面板 */
    private void setControlsEnabled(boolean enabled) {
        detailsLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            engineSpinner.setEnabled(true);
            rateBar.setEnabled(true);
            volumeBar.setEnabled(true);
            pitchBar.setEnabled(true);
            testButton.setEnabled(true);
        }
    }

    private String engineDisplayName(String pkg) {
        // Null or empty means the default system voice and the built-in id has a fixed name. Any
        // other package is matched against the engine choices by value, and the raw package is
        // returned when nothing matches.
        if (pkg == null || pkg.isEmpty()) return "默认系统语音（中文）";
        if ("__builtin_nuance__".equals(pkg)) return "内置离线语音";
        // 尽量从引擎选择表里反查友好名
        TtsManager tm = TtsManager.getInstance(this);
        for (Map.Entry<String, String> e : tm.getEngineChoices().entrySet()) {
            if (pkg.equals(e.getValue())) return e.getKey();
        }
        return pkg;
    }

    private void onRateChanged(int val)    { Prefs.setTtsRate(this, val); }
    private void onVolumeChanged(int val)  { Prefs.setTtsVolume(this, val); }
    private void onPitchChanged(int val)   { Prefs.setTtsPitch(this, val); }

    private void onCloseClicked(View v) {
        finish();
    }
    private void onChooseEngineClicked(View v) { showEnginePicker(); }

    /** 刷新引擎状态显示 */
    private void refreshStatus() {
        TtsManager tm = TtsManager.getInstance(this);
        // 引擎就绪后在主线程更新状态
        tm.runWhenReady(() -> refreshEngineStatus(tm));
        // 无可用引擎时立即显示提示
        if (tm.isEnginesExhausted()) {
            statusView.setText("仍未检测到可用引擎，请点「选择引擎」手动选一个");
        }
    }

    /** 选完引擎后朗读名称作为测试 */
    private void speakTestPhrase(String label) {
        TtsManager.getInstance(this).speakQueued(label + "，这是语音测试");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from the system settings screen updates the row.
        updateSystemTtsRow();
    }

    private View systemSettingsRow;

    private void updateSystemTtsRow() {
        if (systemSettingsRow == null) return;
        boolean isDefault = TtsManager.isDefaultSynthesizer(this);
        systemSettingsRow.setVisibility(isDefault ? View.VISIBLE : View.GONE);
        View btn = findViewById(R.id.btnSystemTts);
        // When the app is not the default synthesizer, the row is hidden and its click handler is
        // removed.
        if (btn != null) btn.setOnClickListener(isDefault ? this::openSystemTtsSettings : null);
    }
}
