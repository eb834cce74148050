package com.lanterel.app;

import com.lanterel.app.api.ApiClient;

import okhttp3.OkHttpClient;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;

/**
 * Test helper (a Robolectric plugin, named in META-INF/services; it runs in the tests' sandbox):
 * before each test sets up its app, waits for the server replies that the last test's screens
 * still had in flight and drops what they posted to the main looper, so a late reply never runs
 * in the next test's setup.
 */
public final class LateRepliesDropped implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        awaitReplies();
        ShadowPausedLooper.resetLoopers();
    }

    /** Waits (up to 5 s) until the app's client has no call in flight. */
    static void awaitReplies() {
        try {
            long end = System.currentTimeMillis() + 5000;
            while (inFlight() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether the app's client, if a test has made it (making it here would need the main looper), has a call in flight. */
    static boolean inFlight() {
        try {
            Field field = ApiClient.class.getDeclaredField("client");
            field.setAccessible(true);
            OkHttpClient client = (OkHttpClient) field.get(null);
            return client != null && client.dispatcher().runningCallsCount() > 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
