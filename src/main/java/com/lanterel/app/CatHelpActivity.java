/*
 * Shows a fixed help text for the cat system in a TextView, with a back button that closes the
 * screen.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** 养猫系统帮助页，展示玩法说明 */
public class CatHelpActivity extends AppCompatActivity {

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_help);

        TextView tvContent = findViewById(R.id.tv_cat_help);
        // The back button only finishes this activity, returning to whatever screen opened it.
        findViewById(R.id.btn_back).setOnClickListener(view -> onBackClicked(view));

        // The help text is written inline in Chinese rather than loaded from string resources, so
        // changes to the rules it describes must be made here; double newlines separate the
        // numbered sections.
        String text =
                "【养猫系统 · 玩法说明】\n\n"
              + "这是一只会陪伴你的宠物猫，需要你每天来照顾。\n\n"
              + "一、三维属性\n"
              + "· 心情 / 健康 / 清洁，范围 0–100。\n"
              + "· 会随真实天数自然衰减（等级越高衰减越慢），需要你主动养护维持。\n"
              + "· 任一属性低于 15 就会生病；长期不照料，生病不治疗会逐日加重，重症/垂危有生命危险。\n\n"
              + "二、日常养护（首页 → 日常养护）\n"
              + "· 陪说话 / 陪玩耍 / 梳毛 / 喂粮 / 陪睡 / 喂水：提升对应属性并加经验。\n"
              + "· 外出打工 / 捕鱼 / 玩耍：每天可外出 1 次（双人共用 CD），赚取银两；生病时不可外出。\n\n"
              + "三、猫咪商店 & 背包\n"
              + "· 商店用银两购买零食 / 玩具 / 装备 / 清洁 / 药品。\n"
              + "· 背包里可「使用」消耗品（恢复属性、清病害），或「佩戴 / 卸下」装备（持续加成）。\n\n"
              + "四、治疗疾病\n"
              + "· 猫咪生病后，在「治疗疾病」消耗银两 + 对应药品进行治疗。\n"
              + "· 垂危状态需先抢救，抢救有成功率，失败会有生命危险，请尽早治疗。\n\n"
              + "五、成长与社交\n"
              + "· 每次养护/外出加经验，经验满则升级，等级越高属性上限与衰减越友好。\n"
              + "· 双人共养（情侣）有额外加成，双方都养护时亲密度增长更快。\n"
              + "· 累计赚取银两可在「排行榜」看到最招财的猫咪。\n\n"
              + "六、档案\n"
              + "· 猫咪离世后会存入「猫咪档案」，留下它陪你的点滴，可重新领养新成员。\n\n"
              + "小贴士：每天花一两分钟来「日常养护」，就能让它一直健康快乐地陪着你～";

        // Set once in onCreate; nothing updates the text later.
        tvContent.setText(text);
    }
}
