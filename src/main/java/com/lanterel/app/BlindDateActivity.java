/*
 * Builds the main menu for voice matching in code and opens a separate screen for each of the
 * seven entries. A tap on a row calls openMenuItem, which records the index and starts that
 * entry's activity. Where two entries share a screen, it passes a mode or type extra to tell them
 * apart. On resume, the background music scene is set and the adapter is rebuilt. If an entry was
 * opened earlier, accessibility focus moves back to that row.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class BlindDateActivity extends AppCompatActivity {

    /**
     * openMenuItem maps each position to its target by index, so reordering or inserting an entry
     * also requires changing the switch cases.
     */
    private static final String[] menuItems = {
            "发起对对碰（随机速配）",
            "条件查找（性别+年龄段）",
            "直接呼叫（输入用户名/ID/手机号）",
            "我发出的对对碰记录",
            "我收到的对对碰记录",
            "对对碰设置",
            "黑名单管理"
    };

    private ListView listView;
    /**
     * -1 means no entry has been opened yet, so onResume skips restoring focus.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This converts 20 dp to pixels; on a density 2.0 screen it gives 40 px, and the
        // description's vertical padding is half of that.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        root.addView(HeaderViewFactory.createHeader(this, "语音对对碰"));

        TextView tvDesc = new TextView(this);
        tvDesc.setText("随机速配异性朋友，直接发起语音通话。\n通话费一分钟一亿银两，接听方得九千万佣金。");
        tvDesc.setTextSize(14);
        tvDesc.setPadding(0, padding / 2, 0, padding / 2);
        root.addView(tvDesc);

        listView = new ListView(this);
        setupMenuAdapter();
        root.addView(listView);

        setContentView(root);
    }

    private void setupMenuAdapter() {
        listView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, menuItems) {
            private void onItemClick(int pos, View v) {
                BlindDateActivity.this.openMenuItem(pos);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // The click listener is set on each row view, and the position is captured at bind
                // time so a recycled view reports its current position.
                v.setOnClickListener(view -> onItemClick(position, view));
                return v;
            }
        });
    }

    private void openMenuItem(int index) {
        // An out-of-range index is ignored and leaves selectedIndex unchanged.
        if (index < 0 || index >= menuItems.length) return;

        // The index is stored before the screen is launched so that onResume can put focus back on
        // this row.
        selectedIndex = index;
        Intent intent;
        switch (index) {
            case 0:
                intent = new Intent(this, BlindDateMatchActivity.class);
                // Entries 0 and 1 open the same match screen and differ only in the mode extra;
                // entries 3 and 4 likewise differ only in the type extra.
                intent.putExtra("mode", "random");
                break;
            case 1:
                intent = new Intent(this, BlindDateMatchActivity.class);
                intent.putExtra("mode", "condition");
                break;
            case 2:
                intent = new Intent(this, BlindDateDirectActivity.class);
                break;
            case 3:
                intent = new Intent(this, BlindDateRecordsActivity.class);
                intent.putExtra("type", "sent");
                break;
            case 4:
                intent = new Intent(this, BlindDateRecordsActivity.class);
                intent.putExtra("type", "received");
                break;
            case 5:
                intent = new Intent(this, BlindDateSettingsActivity.class);
                break;
            case 6:
                intent = new Intent(this, BlindDateBlacklistActivity.class);
                break;
            default:
                intent = null;
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 切换背景音乐场景
        BackgroundMusicManager.get(this).setScene("blinddate");
        // The adapter is replaced on each resume before focus is restored to the last opened row.
        setupMenuAdapter();
        if (selectedIndex >= 0) AccessibilityFocusHelper.focusListItem(listView, selectedIndex);
    }
}
