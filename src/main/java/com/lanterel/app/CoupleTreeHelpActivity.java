/*
 * Shows the rules of the couple tree feature as a scrolling list, one row per section of SECTIONS.
 * Tapping a row has that row's text read aloud by TtsManager. If speaking throws, the same text is
 * shown in a toast instead. The back button closes the screen.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class CoupleTreeHelpActivity extends AppCompatActivity {

    // 玩法说明，每项在列表中占一行
    private static final String[] SECTIONS = {
        "一、开启条件",
        "情侣双方已绑定关系后，任意一方消耗银两点击「播种」，即可种下同心树种子。同一时间只能培育一棵，树为二人共有。",
        "二、五个阶段（顺序固定，双人任务做完才开始走本阶段倒计时，走满时长才进入下一阶段）",
        "1 种子：播种者付款种下，必须由另一方浇水。只播种不浇水，会一直停在种子阶段。",
        "2 幼苗：需要除草和除虫两件事，而且必须由两个人分别完成，一人包办两项是不行的。两项都做完，开始走 8 小时倒计时，走满后长成抽枝小树。",
        "3 抽枝小树：一方松土、另一方浇灌甘露，同样要两个人各做一项，完成后走 12 小时倒计时，进入繁茂大树。",
        "4 繁茂大树：情侣二人各点一次「许下心愿」，两人都许过，走 16 小时倒计时，开花结果。",
        "5 繁花结果：二人各点一次「共同采摘」，少一人无法领取奖励；两人都采摘后直接领取大奖（注意 72 小时腐烂时限）。",
        "三、倒计时规则",
        "每个阶段都有一段时长（幼苗 8 小时、抽枝小树 12 小时、繁茂大树 16 小时）。双人任务全部完成，才开始走本阶段的倒计时；走满时长，才进入下一阶段，该阶段的数值也一次性发到位。",
        "如果本阶段的双人任务还没都做完，倒计时会停在原地、不算时间，等两人都做完才继续走，所以不必守着。",
        "繁花结果阶段：双人采摘成功即领取终极大奖；但若超过 72 小时（果实腐烂时限）仍没双人采摘，果实会腐烂、本轮归零，需要重新播种。",
        "四、数值与奖励",
        "每完成一个阶段，情侣共享的亲密值、浪漫值、甜蜜值立刻到账，并且双方都会收到通知，告诉你树长到了哪一步、拿到了多少。",
        "采摘成功另有终极大奖：银两、亲密值、浪漫值，还有「花种」道具，可用来兑换刻印双方昵称的专属文字铭牌。奖励自动发给两个人。",
        "五、解除情侣关系",
        "一旦解除关系，正在培育的同心树立刻枯萎，成长进度全部清空，未采摘的奖励无法领取。即使日后重新结为情侣，也要从种子重新开始，旧记录不会恢复。"
    };

    // 朗读这一段；朗读失败时改用吐司显示
    private void speak(String section) {
        // Any exception from getting the manager or queueing speech is caught, so a tap never
        // crashes the screen and the text is still shown as a toast.
        try { TtsManager.getInstance(this).speakQueued(section); }
        catch (Exception e) { ToastUtil.showToast(this, section); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_couple_tree_help);

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("同心树 · 玩法说明");

        // 说明内容逐段放进 ListView
        List<String> items = new ArrayList<>();
        // The rows are copied into a list so that the adapter and the click handler below read the
        // same items by the same position.
        for (String s : SECTIONS) items.add(s);
        ListView lv = findViewById(R.id.lv_help_sections);
        lv.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, items) {
            @Override
            public android.view.View getView(int position, android.view.View convertView,
                                              android.view.ViewGroup parent) {
                // The default adapter builds or reuses the row first, and only its look is changed
                // here.
                android.view.View v = super.getView(position, convertView, parent);
                // In simple_list_item_1 the row itself carries the text1 id, and findViewById also
                // matches the view it is called on, so this returns the row.
                android.widget.TextView tv = v.findViewById(android.R.id.text1);
                if (tv != null) {
                    // The colour is opaque white, and setTextSize(float) takes sp units, so this
                    // gives 15sp text.
                    tv.setTextColor(0xFFFFFFFF);
                    tv.setTextSize(15);
                    // Padding is in raw pixels (12 left and right, 16 top and bottom). Line
                    // spacing adds 6px and then scales by 1.15.
                    tv.setPadding(12, 16, 12, 16);
                    tv.setLineSpacing(6, 1.15f);
                }
                return v;
            }
        });
        // 每行点一下就单独读这一段
        lv.setOnItemClickListener((parent, v, position, id) -> speak(items.get(position)));

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }

    @Override
    protected void onDestroy() { super.onDestroy(); }
}
