/*
 * Offers a hall mode and, unless "solo_hidden" is set, a solo mode for a game. The target
 * activities arrive as class-name strings in the intent. The tapped row's class is loaded by
 * reflection and started with the "coin_type" extra, plus "hall" set to true for the hall row. The
 * list is bound in onCreate and rebound on every resume, after which the last tapped row gets
 * accessibility focus again. Resume also switches the background music scene to "bet".
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class GameModeSelectActivity extends AppCompatActivity {

    private int lastFocusPos = -1;
    private ListView modeList;
    /**
     * Fully qualified class names, resolved with Class.forName in selectMode.
     */
    private String soloClass = "";
    private String hallClass = "";
    private String coinType = "";

    /**
     * When true the list has only the hall row, so position 1 is never valid.
     */
    private boolean soloHidden = false;

    private void onBackClick(View view) {
        finish();
    }

    private void bindModeList() {
        String[] labels;
        if (soloHidden) {
            labels = new String[]{"房间大厅对战（系统统一时间开奖）"};
        } else {
            labels = new String[]{"房间大厅对战（系统统一时间开奖）", "个人与系统对战（即时开奖）"};
        }
        modeList.setAdapter(new ArrayAdapter<String>(this, R.layout.item_mode_select, R.id.txtModeName, labels) {
            @Override
            public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                android.view.View row = super.getView(position, convertView, parent);
                row.setOnClickListener(v -> selectMode(position));
                return row;
            }
        });
    }

    private void selectMode(int position) {
        // Guards against a stale position 1 after the solo row has been hidden.
        if (position == 1 && soloHidden) return;
        lastFocusPos = position;
        // Position 0 is always the hall row; any other position uses soloClass.
        String target = position == 0 ? hallClass : soloClass;
        KaixinApplication.logTrace("MODE_CLICK pos=" + position + " -> " + target);
        Class<?> targetCls;
        // Class.forName throws on a null or unknown name. Either case is caught, so the user sees
        // a toast and this screen closes instead of crashing.
        try {
            targetCls = Class.forName(target);
        } catch (Exception e) {
            ToastUtil.showToast(this, "页面打开失败，请稍后再试");
            finish();
            return;
        }
        Intent i = new Intent(this, targetCls);
        i.putExtra("coin_type", coinType);
        if (position == 0) {
            i.putExtra("hall", true);
        }
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_mode_select);

        String gameName = getIntent().getStringExtra("game_name");
        if (gameName == null || gameName.isEmpty()) gameName = "游戏";
        hallClass = getIntent().getStringExtra("hall_class");
        // If no hall class is given, the hall row opens the solo activity, but it still passes
        // hall=true.
        if (hallClass == null || hallClass.isEmpty()) {
            hallClass = getIntent().getStringExtra("solo_class");
        }
        soloClass = getIntent().getStringExtra("solo_class");
        coinType = getIntent().getStringExtra("coin_type");
        soloHidden = getIntent().getBooleanExtra("solo_hidden", false);
        ((TextView) findViewById(R.id.txtGameTitle)).setText(gameName);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackClick(v));
        modeList = findViewById(R.id.listModes);
        bindModeList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding creates a fresh adapter with new row listeners before the focus is restored
        // below.
        bindModeList();
        KaixinApplication.logTrace("MODE_RESUME rebind, lastFocusPos=" + lastFocusPos);
        if (lastFocusPos >= 0) {
            AccessibilityFocusHelper.focusListItem(modeList, lastFocusPos);
        }
        BackgroundMusicManager.get(this).setScene("bet");
    }
}
