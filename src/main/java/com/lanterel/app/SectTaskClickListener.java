/*
 * Each click sends this listener's fixed action as the "task" field, with the activity's user
 * token, through xiuxianSectTask, and passes a SectTaskCallback that reads this listener's
 * activity and action back.
 */
package com.lanterel.app;

import android.view.View;

class SectTaskClickListener implements View.OnClickListener {
    final XiuxianActivity activity;
    final String action;

    SectTaskClickListener(XiuxianActivity activity, String action) { this.activity = activity; this.action = action; }

    @Override
    public void onClick(View v) {
        XiuxianActivity.enqueueCall(activity, XiuxianActivity.apiOf(activity).xiuxianSectTask(XiuxianActivity.userTokenOf(activity), XiuxianActivity.jsonWithStringFor(activity, "task", action)),
            new SectTaskCallback(this));
    }
}
