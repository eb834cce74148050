package com.lanterel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanterel.stub.server.GameServer;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Test helper: starts the stand-in server once, points the app at it, logs a fresh user in (the
 * token goes where LoginActivity keeps it) and seeds or reads the server's state over HTTP.
 */
final class HallsTestServer {
    private static final String SMS_KEY = "lanterel.server.sms";
    private static int users;

    private HallsTestServer() {
    }

    /**
     * Starts the stand-in once per JVM: test classes run in several Robolectric class loaders, so
     * the address and the SMS reader are kept in the system properties, which all of them share.
     */
    @SuppressWarnings("unchecked")
    static synchronized String get() throws Exception {
        Object sms = System.getProperties().get(SMS_KEY);
        if (sms == null) {
            GameServer server = GameServer.start(0);
            System.setProperty("lanterel.server.halls", server.url());
            System.getProperties().put(SMS_KEY, (Function<String, String>) server::smsCode);
        }
        // Another test may have pointed the app at a server of its own meanwhile.
        System.setProperty("lanterel.server", System.getProperty("lanterel.server.halls"));
        return System.getProperty("lanterel.server");
    }

    /** Registers and logs in a new user; returns its Authorization header. */
    static String login() throws Exception {
        get();
        @SuppressWarnings("unchecked")
        Function<String, String> sms = (Function<String, String>) System.getProperties().get(SMS_KEY);
        String phone = String.format("139%08d", (int) (Math.random() * 90000000) + ++users);
        call("POST", "api/sms/send", "", "{\"phone\":\"" + phone + "\"}");
        String name = "hall" + phone;
        JsonObject reg = call("POST", "api/auth/register", "", "{\"username\":\"" + name
                + "\",\"password\":\"pw123456\",\"phone\":\"" + phone + "\",\"sms_code\":\"" + sms.apply(phone) + "\"}");
        String token = reg.getAsJsonObject("data").get("token").getAsString();
        Prefs.save(RuntimeEnvironment.getApplication(), token, name);
        return "Bearer " + token;
    }

    /** One request to the stand-in; body may be empty. */
    static JsonObject call(String method, String path, String auth, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(get() + path).openConnection();
        c.setRequestMethod(method);
        if (!auth.isEmpty()) c.setRequestProperty("Authorization", auth);
        if (!body.isEmpty()) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The in-page message that ToastUtil shows last on the activity ("" if none). */
    static String toast(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof TextView) return ((TextView) decor.getChildAt(i)).getText().toString();
        }
        return "";
    }

    /**
     * Waits for the replies to the screen's calls in flight and runs what they posted, again while
     * those start calls of their own (a reply that loads the next part), up to 5 s.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 5000;
        do {
            LateRepliesDropped.awaitReplies();
            shadowOf(Looper.getMainLooper()).idle();
        } while (LateRepliesDropped.inFlight() && System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds (server replies arrive on other threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for the screen");
    }

    /**
     * When the next midnight is nearer than the seconds that a test of a day's counts (action
     * points, a day's board, a free quota) may take, waits until it has passed: the suite may
     * run across midnight, and the stand-in starts each day's counts afresh.
     */
    static void sameDay(int seconds) throws InterruptedException {
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        long left = java.time.Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay()).toMillis();
        if (left < seconds * 1000L) Thread.sleep(left + 1000);
    }

    /** Waits until the stand-in shows the player online, that is until a socket of his is open. */
    static void awaitOnline(String auth, int userId) throws InterruptedException {
        await(() -> {
            try {
                return "online".equals(call("GET", "api/player/card?user_id=" + userId, auth, "").getAsJsonObject("data")
                        .get("presence").getAsString());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
