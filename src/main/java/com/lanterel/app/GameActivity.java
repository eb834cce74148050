/*
 * Shows a fixed list of game names and opens the screen for the tapped name. Eight names open
 * their own activities. The other two go to GameMenuActivity with a "type" extra of "rps" or
 * "tiger" and the name as "title". Any entry needs a non-empty header from
 * JsonUtils.buildAuthHeader. The tapped row is remembered so that onResume can put accessibility
 * focus back on it when the user returns.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;

public class GameActivity extends AppCompatActivity {

    /**
     * -1 means no row has been tapped yet, and onResume then skips refocusing.
     */
    private int selectedIndex = -1;
    /**
     * List order sets the row positions that selectedIndex refers to. The same literals are the
     * routing keys in openGame, so a renamed entry that is not also changed there falls through to
     * the GameMenuActivity path.
     */
    private static final List<String> gameNames = Arrays.asList("石头剪刀布", "老虎杠子鸡", "压大小游戏", "金花游戏", "21点游戏", "十点半游戏", "砸金蛋游戏", "数字盘游戏", "牛牛游戏", "昊天塔争霸赛");

    private void onBackClick(View view) {
        finish();
    }

    private void openGame(String name) {
        int idx = gameNames.indexOf(name);
        // The index is recorded before the login check, so focus returns to this row even when
        // entry is refused.
        if (idx >= 0) selectedIndex = idx;

        // An empty auth header counts as not logged in: a toast is shown and no screen opens.
        if (JsonUtils.buildAuthHeader(this).isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        if ("压大小游戏".equals(name)) {
            startActivity(new Intent(this, MonkeyActivity.class));
            return;
        }
        if ("金花游戏".equals(name)) {
            startActivity(new Intent(this, JinhuaActivity.class));
            return;
        }
        if ("21点游戏".equals(name)) {
            startActivity(new Intent(this, BlackjackActivity.class));
            return;
        }
        if ("砸金蛋游戏".equals(name)) {
            startActivity(new Intent(this, SmashEggActivity.class));
            return;
        }
        if ("数字盘游戏".equals(name)) {
            startActivity(new Intent(this, NumberPlateActivity.class));
            return;
        }
        if ("牛牛游戏".equals(name)) {
            startActivity(new Intent(this, NiuniuActivity.class));
            return;
        }
        if ("十点半游戏".equals(name)) {
            startActivity(new Intent(this, ShidianbanActivity.class));
            return;
        }
        if ("昊天塔争霸赛".equals(name)) {
            startActivity(new Intent(this, TowerActivity.class));
            return;
        }

        // Only names not matched above reach this point: the first list entry maps to "rps" and
        // everything else to "tiger".
        String type = "石头剪刀布".equals(name) ? "rps" : "tiger";

        Intent i = new Intent(this, GameMenuActivity.class);
        i.putExtra("type", type);
        i.putExtra("title", name);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        ListView gameList = findViewById(R.id.listGames);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackClick(v));

        gameList.setAdapter(new ArrayAdapter<String>(this, R.layout.item_text_small_padding_2, gameNames) {
            @Override
            public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                android.view.View v = super.getView(position, convertView, parent);
                // The listener is bound on every getView call with the current position, so a
                // recycled row view always opens the name it now shows.
                v.setOnClickListener(x -> openGame(gameNames.get(position)));
                return v;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If no game was ever tapped, the current focus is left alone.
        if (selectedIndex >= 0) {
            ListView gameList = findViewById(R.id.listGames);
            AccessibilityFocusHelper.focusListItem(gameList, selectedIndex);
        }
    }
}
