package com.lanterel.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanterel.stub.server.GameServer;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the stand-in server once, points the app at it, logs a fresh user in (the
 * token goes where LoginActivity keeps it) and seeds or reads the server's state over HTTP.
 */
final class HallsTestServer {
    private static GameServer server;
    private static int users;

    private HallsTestServer() {
    }

    static synchronized GameServer get() throws Exception {
        if (server == null) {
            server = GameServer.start(0);
            System.setProperty("lanterel.server", server.url());
        }
        return server;
    }

    /** Registers and logs in a new user; returns its Authorization header. */
    static String login() throws Exception {
        GameServer s = get();
        String phone = String.format("139%08d", (int) (Math.random() * 90000000) + ++users);
        call("POST", "api/sms/send", "", "{\"phone\":\"" + phone + "\"}");
        String name = "hall" + phone;
        JsonObject reg = call("POST", "api/auth/register", "", "{\"username\":\"" + name
                + "\",\"password\":\"pw123456\",\"phone\":\"" + phone + "\",\"sms_code\":\"" + s.smsCode(phone) + "\"}");
        String token = reg.getAsJsonObject("data").get("token").getAsString();
        Prefs.save(RuntimeEnvironment.getApplication(), token, name);
        return "Bearer " + token;
    }

    /** One request to the stand-in; body may be empty. */
    static JsonObject call(String method, String path, String auth, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(get().url() + path).openConnection();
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

    /** Runs the main looper until the condition holds (server replies arrive on other threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for the screen");
    }
}
