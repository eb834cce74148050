/*
 * Shows a fixed list of three challenge games and opens the chosen one. The first starts
 * DuelActivity; the other two start GameMenuActivity with a type and a title extra. The index of
 * the last opened game is kept so that, on return, onResume can move accessibility focus back to
 * that row. onResume also switches the background music scene.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 江湖挑战主页面：进入猜拳类子游戏时向 GameMenuActivity 传 type + title。
 */
public class JianghuActivity extends AppCompatActivity {

    /**
     * Order matters here, because openGame maps indexes 0, 1 and 2 of this array to its switch
     * cases.
     */
    private static final String[] gameTitles = { "豪杰切磋", "石头剪刀布", "老虎杠子鸡" };
    private ListView listView;
    private ArrayAdapter<String> adapter;
    private final List<String> gameList = new ArrayList<>();
    /**
     * Stays -1 until a game is opened; after that it names the row that onResume refocuses.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jianghu);
        TextView tvTitle = findViewById(R.id.tv_jianghu_title);
        tvTitle.setText("江湖挑战");
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);
        listView = findViewById(R.id.list_jianghu_games);
        for (String t : gameTitles) {
            gameList.add(t);
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, gameList) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);
                if (tv != null) {
                    // Opaque white text at 16 scaled pixels, centered; the padding values are raw
                    // pixels.
                    tv.setTextColor(0xFFFFFFFF);
                    tv.setTextSize(16);
                    tv.setGravity(android.view.Gravity.CENTER);
                    tv.setPadding(16, 28, 16, 28);
                }
                // Each row view gets its own click listener, so clicks go through openGame rather
                // than through a ListView item listener.
                v.setOnClickListener(view -> openGame(position));
                return v;
            }
        };
        listView.setAdapter(adapter);
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void openGame(int index) {
        // Ignores positions outside the three titles.
        if (index < 0 || index >= gameTitles.length) return;
        // Recorded before launching, so onResume can restore focus when the user comes back.
        selectedIndex = index;
        android.content.Intent intent;
        switch (index) {
            case 0:
                intent = new android.content.Intent(this, DuelActivity.class);
                break;
            case 1:
                intent = new android.content.Intent(this, GameMenuActivity.class);
                intent.putExtra("type", "rps");
                intent.putExtra("title", "石头剪刀布");
                break;
            case 2:
                intent = new android.content.Intent(this, GameMenuActivity.class);
                intent.putExtra("type", "tiger");
                intent.putExtra("title", "老虎杠子鸡");
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (selectedIndex >= 0) {
            AccessibilityFocusHelper.focusListItem(listView, selectedIndex);
        }
        BackgroundMusicManager.get(this).setScene("jianghu");
    }
}
