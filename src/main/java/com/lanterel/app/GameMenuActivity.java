/*
 * Shows the play modes and a ranking entry for the game type handed over by GameActivity. The
 * system and PK buttons both open GamePlayActivity with the same "type" and "title" extras,
 * differing only in "mode" ("system" or "pk"). The rank button opens RankDetailActivity on the
 * "games" board whatever the type.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class GameMenuActivity extends AppCompatActivity {

    /**
     * These defaults are replaced in onCreate. Null extras fall back to "rps" and "", so the later
     * putExtra calls never forward null.
     */
    private String gameType = "rps";
    private String gameTitle = "";

    private void onBackClick(View view) {
        finish();
    }

    private void onSystemModeClick(View view) {
        Intent i = new Intent(this, GamePlayActivity.class);
        i.putExtra("type", gameType);
        i.putExtra("title", gameTitle);
        i.putExtra("mode", "system");
        startActivity(i);
    }

    private void onRankClick(View view) {
        Intent i = new Intent(this, RankDetailActivity.class);
        i.putExtra("board", "games");
        i.putExtra("name", "今日对局榜");
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_menu);

        gameType = getIntent().getStringExtra("type");
        if (gameType == null) gameType = "rps";
        gameTitle = getIntent().getStringExtra("title");
        if (gameTitle == null) gameTitle = "";

        TextView title = findViewById(R.id.txtGameTitle);
        // An empty title keeps whatever text the layout already has.
        if (!gameTitle.isEmpty()) {
            title.setText(gameTitle);
        }

        Button btnSystem = findViewById(R.id.btnSystemMode);
        Button btnPk = findViewById(R.id.btnPkMode);
        Button btnRank = findViewById(R.id.btnGameRank);

        TextView modeDesc = findViewById(R.id.txtModeDesc);
        modeDesc.setText("与系统对战：直接下注出招；真人玩家对战：随机匹配一名真人，匹配成功后再出招。");

        findViewById(R.id.btnBack).setOnClickListener(v -> onBackClick(v));
        btnSystem.setOnClickListener(v -> onSystemModeClick(v));
        // Same as onSystemModeClick except that "mode" is "pk".
        btnPk.setOnClickListener(v -> {
            Intent i = new Intent(this, GamePlayActivity.class);
            i.putExtra("type", gameType);
            i.putExtra("title", gameTitle);
            i.putExtra("mode", "pk");
            startActivity(i);
        });
        btnRank.setOnClickListener(v -> onRankClick(v));
    }
}
