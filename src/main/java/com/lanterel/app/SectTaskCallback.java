/*
 * Reacts to a sect-task reply by reading the activity and action from the listener that created
 * it, then calling XiuxianActivity helpers in order: returnToMainOf, showMessage with the
 * formatEventOf text for the body, playSectTaskSoundOf, then refreshStatus.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

class SectTaskCallback implements XiuxianActivity.ObjectCallback {
    final SectTaskClickListener clickListener;
    SectTaskCallback(SectTaskClickListener clickListener) { this.clickListener = clickListener; }
    @Override
    public void onResult(JsonObject body) {
        XiuxianActivity.returnToMainOf(clickListener.activity);
        XiuxianActivity.showMessage(clickListener.activity, XiuxianActivity.formatEventOf(clickListener.activity, body));
        XiuxianActivity.playSectTaskSoundOf(clickListener.activity, clickListener.action);
        XiuxianActivity.refreshStatus(clickListener.activity);
    }
}
