/*
 * Reuses the Doudizhu list screen, putting game_type "paodekuai" on the intent before the parent
 * onCreate runs.
 */
package com.lanterel.app;

import android.os.Bundle;

public class PaoDeKuaiListActivity extends DoudizhuListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("game_type", "paodekuai");
        super.onCreate(savedInstanceState);
    }
}
