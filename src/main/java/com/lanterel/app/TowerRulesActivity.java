/*
 * Displays the tower game's rule text. If the launching intent carries a non-blank "rank_prize"
 * string, onCreate builds the full rules and appends a daily-prize section holding that string.
 * Otherwise rulesUseDefault shows the same rules with no prize section.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TowerRulesActivity extends AppCompatActivity {

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tower_rules);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);

        TextView tvRules = findViewById(R.id.tv_rules);
        String rankPrize = getIntent().getStringExtra("rank_prize");

        // Null, empty and whitespace-only extras all fall back to the default text.
        if (rankPrize == null || rankPrize.trim().isEmpty()) {
            rulesUseDefault(tvRules);
            return;
        }

        // This text repeats rulesUseDefault word for word up to the payout section, so any change
        // to the rules has to be made in both places.
        StringBuilder rules = new StringBuilder();
        rules.append("每日零点结算，筑塔竞夺当日奖金池！\n\n");
        rules.append("【玩法说明】\n");
        rules.append("1. 点击【筑塔】，消耗银两参与比赛。无论筑塔结果成败，银两都会扣除，全部归入当日奖金池。\n");
        rules.append("2. 筑塔会随机触发不同结果：\n");
        rules.append("　• 筑塔成功：塔层加1\n");
        rules.append("　• 原地不动：塔层不变\n");
        rules.append("　• 跌落一层：塔层减1（最低不会低于0层）\n");
        rules.append("　• 跌落二层：塔层减2（最低不会低于0层）\n");
        rules.append("　• 跌落三层：塔层减3（最低不会低于0层）\n");
        rules.append("　• 跌落四层：塔层减4（最低不会低于0层）\n");
        rules.append("　• 跌落五层：塔层减5（最低不会低于0层）\n\n");
        rules.append("【胜负判定（按顺序判定）】\n");
        rules.append("每日零点结算当日比赛，只对比当日塔层，历史总塔层不计入胜负。\n");
        rules.append("1. 第一优先：塔层高度，塔层最高者优先获胜。\n");
        rules.append("2. 如果多人塔层一样高：比较今日筑塔总消耗银两，花钱最少的人获胜。\n");
        rules.append("3. 如果塔层相同、消耗银两也相同：谁最先达到该最高塔层，谁获胜。\n\n");
        rules.append("【奖金发放】\n");
        rules.append("1. 决出胜者之后，系统从奖金池抽取部分佣金，剩余银两全部奖励给获胜玩家。\n");
        rules.append("2. 结算完毕，所有人当日塔层、当日消耗银两清零，奖金池清空，开启新一天争霸。\n\n");
        rules.append("【每日争霸奖励】\n");
        // The extra is appended exactly as passed, without trimming, after the prize heading.
        rules.append(rankPrize);
        tvRules.setText(rules.toString());
    }

    /**
     * Builds the rules without the prize section. The last line has no trailing newline, unlike
     * the prize variant, which continues past it.
     */
    private void rulesUseDefault(TextView tvRules) {
        StringBuilder rules = new StringBuilder();
        rules.append("每日零点结算，筑塔竞夺当日奖金池！\n\n");
        rules.append("【玩法说明】\n");
        rules.append("1. 点击【筑塔】，消耗银两参与比赛。无论筑塔结果成败，银两都会扣除，全部归入当日奖金池。\n");
        rules.append("2. 筑塔会随机触发不同结果：\n");
        rules.append("　• 筑塔成功：塔层加1\n");
        rules.append("　• 原地不动：塔层不变\n");
        rules.append("　• 跌落一层：塔层减1（最低不会低于0层）\n");
        rules.append("　• 跌落二层：塔层减2（最低不会低于0层）\n");
        rules.append("　• 跌落三层：塔层减3（最低不会低于0层）\n");
        rules.append("　• 跌落四层：塔层减4（最低不会低于0层）\n");
        rules.append("　• 跌落五层：塔层减5（最低不会低于0层）\n\n");
        rules.append("【胜负判定（按顺序判定）】\n");
        rules.append("每日零点结算当日比赛，只对比当日塔层，历史总塔层不计入胜负。\n");
        rules.append("1. 第一优先：塔层高度，塔层最高者优先获胜。\n");
        rules.append("2. 如果多人塔层一样高：比较今日筑塔总消耗银两，花钱最少的人获胜。\n");
        rules.append("3. 如果塔层相同、消耗银两也相同：谁最先达到该最高塔层，谁获胜。\n\n");
        rules.append("【奖金发放】\n");
        rules.append("1. 决出胜者之后，系统从奖金池抽取部分佣金，剩余银两全部奖励给获胜玩家。\n");
        rules.append("2. 结算完毕，所有人当日塔层、当日消耗银两清零，奖金池清空，开启新一天争霸。");
        tvRules.setText(rules.toString());
    }
}
