/*
 * Presents the trade hub as a four-entry menu. Each entry's key is matched in openItem to pick the
 * screen to launch, and the rank entry passes extras naming the trade board.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TradeActivity extends AppCompatActivity {

    private RecyclerView recyclerView;

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade);
        recyclerView = findViewById(R.id.rv_trade);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);

        List<LotteryItem> menuItems = new ArrayList<>();
        menuItems.add(new LotteryItem("贸易市场", "market"));
        menuItems.add(new LotteryItem("贸易排行", "rank"));
        menuItems.add(new LotteryItem("交易记录", "records"));
        menuItems.add(new LotteryItem("玩法介绍", "intro"));
        // The click lambda captures menuItems so openItem can bounds-check the reported position
        // against the same list.
        TextItemAdapter.attach(recyclerView, menuItems, (position, item) -> openItem(menuItems, position, item));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Positions outside the list are ignored. Any key not matched below, including "intro", opens
     * the introduction screen.
     */
    private void openItem(List<LotteryItem> menuItems, int position, LotteryItem item) {
        if (position < 0 || position >= menuItems.size()) {
            return;
        }
        Intent intent;
        if ("market".equals(item.key)) {
            intent = new Intent(TradeActivity.this, TradeMarketActivity.class);
        } else if ("rank".equals(item.key)) {
            // The rank screen is generic. The "board" extra selects the trade leaderboard and
            // "name" supplies its title.
            intent = new Intent(TradeActivity.this, RankDetailActivity.class);
            intent.putExtra("board", "trade");
            intent.putExtra("name", "九州商贸营收榜");
        } else if ("records".equals(item.key)) {
            intent = new Intent(TradeActivity.this, TradeRecordsActivity.class);
        } else {
            intent = new Intent(TradeActivity.this, TradeIntroActivity.class);
        }
        startActivity(intent);
    }
}
