/*
 * A session listener whose only content is the MainActivity reference passed at construction.
 */
package com.lanterel.app;

/** AuthManager.SessionListener 实现，持有 MainActivity。 */
public final class StartupCallback implements AuthManager.SessionListener {
    public final MainActivity activity;

    public StartupCallback(MainActivity activity) {
        this.activity = activity;
    }
}
