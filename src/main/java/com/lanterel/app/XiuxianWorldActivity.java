package com.lanterel.app;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The shared big map of the Xiuxian menu (gathering and duels). The server offers no map calls,
 * so the screen only names itself and goes back.
 */
public class XiuxianWorldActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tower_rules);
        ((TextView) findViewById(R.id.tv_rules)).setText("共享大地图（采集·斗法）");
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }
}
