/*
 * Signs each outgoing request and tries to recover the session when a request fails. intercept may
 * first renew a near-expiry session, then sign() adds a timestamp, a nonce, an HMAC-SHA256
 * signature, the device id and a bearer token. After a connection failure, a 401 or a kick-style
 * 409, it runs recovery steps and retries a request at most once, tagging the retry with RETRY_TAG
 * so that it skips renewal and the 401/409 handling. The cooldown timestamps are static, so all
 * instances and threads share them.
 */
package com.lanterel.app.api;

import android.content.Context;
import android.util.Log;

import com.lanterel.app.Prefs;
import com.lanterel.app.AuthManager;
import com.lanterel.app.ConnectionEpochs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okio.Buffer;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SignInterceptor implements Interceptor {
    private static final String TAG = "SignInterceptor";
    // 不使用签名密钥的接口路径前缀：去掉查询串后做 startsWith 匹配
    private static final Set<String> NO_SIGN_PREFIXES = new HashSet<>(Arrays.asList(
        "/api/auth/login",
        "/api/auth/register",
        "/api/auth/login/hardware",
        "/api/auth/login/code",
        "/api/auth/chat/login",
        "/api/auth/forgot-password",
        "/api/auth/reset-password",
        "/api/auth/issue_sign_key",
        "/api/auth/device/register",
        "/api/auth/attestation/challenge",
        "/api/auth/attestation/verify",
        "/api/software/list",
        "/api/guest",
        "/api/v1/app/update",
        "/api/v1/game/guides"
    ));
    // 自愈后重试请求的标记，挂在 request.tag 上；带此标记的请求不再触发自愈
    private static final Object RETRY_TAG = new Object();
    // 签名密钥为空时补拉密钥的冷却时间
    private static final long EMPTY_KEY_ISSUE_COOLDOWN_MS = 10_000L;
    /**
     * Starts at zero, so the first empty-key case is never held back by the cooldown.
     */
    private static volatile long lastEmptyKeyIssueAttemptMs = 0L;
    // 请求连接失败后会话自愈的冷却时间
    private static final long CONN_HEAL_COOLDOWN_MS = 60_000L;
    private static volatile long lastConnHealAttemptMs = 0L;
    private static final long KICK_HEAL_COOLDOWN_MS = 60_000L;
    private static volatile long lastKickHealAttemptMs = 0L;

    private static String extractKickReason(Response response) {
        String msg = extractServerMessage(response);
        if (msg != null) return msg;
        return "您的账号已在其他设备登录，您已被挤下线，请重新登录";
    }

    /** 从响应体提取 message/detail 文案，取不到返回 null */
    private static String extractServerMessage(Response response) {
        try {
            // peekBody copies at most 512 bytes without consuming the response, so the caller can
            // still read the full body. A longer body is cut off, the JSON parse then throws, and
            // the method returns null.
            ResponseBody body = response.peekBody(512L);
            if (body != null) {
                // A body that is not a JSON object also throws here and ends in null; message
                // takes precedence over detail.
                com.google.gson.JsonObject obj = com.google.gson.JsonParser.parseString(body.string()).getAsJsonObject();
                if (obj.has("message") && !obj.get("message").isJsonNull()) return obj.get("message").getAsString();
                if (obj.has("detail")  && !obj.get("detail").isJsonNull())  return obj.get("detail").getAsString();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** HMAC-SHA256，返回小写十六进制串；key 为空或计算失败时返回空串 */
    private static String hmacSha256(String key, String data) {
        if (key == null || key.isEmpty()) return "";
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] raw = hmac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(raw.length * 2);
            for (byte b : raw) {
                // Java formats a negative byte as unsigned, so (byte) -1 becomes "ff". The 32-byte
                // digest becomes 64 lowercase hex characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | InvalidKeyException | IllegalArgumentException ignored) {
        }
        return "";
    }

    // 文案是否属于被踢下线类
    private static boolean isKickMessage(String msg) {
        return msg != null && (msg.contains("挤下线") || msg.contains("其他设备")
            || msg.contains("强制下线"));
    }

    // 响应体是否含「签名」字样，即服务端签名校验失败
    private static boolean isSignatureMismatch(Response response) {
        try {
            ResponseBody body = response.peekBody(512L);
            if (body == null) return false;
            String text = body.string();
            return text != null && text.contains("签名");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 判断是否在白名单：登录/注册等接口无需签名密钥 */
    private static boolean isNoSign(String encodedPath) {
        if (encodedPath == null) return false;
        // Matching is by prefix, so a path such as "/api/guest/list" is exempt because of
        // "/api/guest".
        String path = encodedPath.split("\\?")[0];
        for (String prefix : NO_SIGN_PREFIXES) {
            if (path.startsWith(prefix)) return true;
        }
        return false;
    }

    /** 给请求打签名头和 Bearer token，返回新请求 */
    private Request sign(Request request, boolean isNoSign) {
        // Exempt requests use an empty key, so hmacSha256 returns "" and X-Sign is sent empty.
        String signKey = isNoSign ? "" : SignKey.getSignKey();
        // 需要签名但密钥为空：已登录时同步补拉一次密钥（有冷却，补拉在飞时不受冷却限制）
        if (!isNoSign && (signKey == null || signKey.isEmpty())) {
            Context app = SignKey.getAppContext();
            long now = System.currentTimeMillis();
            // The key is fetched only when a saved token exists. The 10 s cooldown is ignored
            // while a fetch is already in flight, so this thread waits on it synchronously rather
            // than signing with an empty key.
            if (app != null && !Prefs.getToken(app).isEmpty()
                && (now - lastEmptyKeyIssueAttemptMs >= EMPTY_KEY_ISSUE_COOLDOWN_MS || SignKey.isIssueInFlight())) {
                lastEmptyKeyIssueAttemptMs = now;
                SignKey.issueSignKeySync(app);
                signKey = SignKey.getSignKey();
            }
        }

        // The timestamp is in whole seconds.
        long now = System.currentTimeMillis() / 1000;
        String ts = String.valueOf(now);
        // 32 hex characters from the UUID, followed by the hex of nanoTime, which lowers the
        // chance of two requests sharing a nonce.
        String nonce = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(System.nanoTime());
        String method = request.method();
        String path = request.url().encodedPath();

        RequestBody body = request.body();
        String bodyStr = "";
        if (body != null) {
            String ctStr = body.contentType() != null ? body.contentType().toString() : "";
            // Multipart bodies are not read and are signed as an empty body string. Any other body
            // is written out in full into memory.
            boolean isFile = ctStr.toLowerCase().contains("multipart/form-data");
            if (!isFile) {
                try {
                    Buffer buf = new Buffer();
                    body.writeTo(buf);
                    bodyStr = buf.readUtf8();
                } catch (IOException ignored) {
                }
            }
        }

        // For example, a GET to /api/user at ts 1000 with nonce n1 and no body signs
        // "GET|/api/user|1000|n1|". The path is the encoded path without the query.
        String payload = method + "|" + path + "|" + ts + "|" + nonce + "|" + bodyStr;
        String sign = hmacSha256(signKey, payload);

        Request.Builder rb = request.newBuilder()
            .addHeader("X-Timestamp", ts)
            .addHeader("X-Nonce", nonce)
            .addHeader("X-Sign", sign);
        String deviceId = SignKey.getDeviceId();
        if (!deviceId.isEmpty()) rb.addHeader("X-Device-Id", deviceId);

        // An Authorization header the caller already set is kept. Otherwise the saved token is
        // added, and only if it is not empty.
        if (request.header("Authorization") == null) {
            Context ctx = SignKey.getAppContext();
            String token = ctx != null ? Prefs.getToken(ctx) : "";
            if (!token.isEmpty()) rb.header("Authorization", "Bearer " + token);
        }

        return rb.build();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        boolean isNoSign = isNoSign(request.url().encodedPath());
        // 是否为自愈后携带 RETRY_TAG 的重试请求
        boolean atRetry = request.tag() == RETRY_TAG;

        // 需要签名的非重试请求：已登录且满足刷新条件时先主动刷新会话
        if (!isNoSign && !atRetry) {
            Context app = SignKey.getAppContext();
            if (app != null) {
                String token = Prefs.getToken(app);
                String refreshToken = Prefs.getRefreshToken(app);
                // Renewal is attempted only when both tokens are present and the access token is
                // near expiry. It runs before signing so that the request carries any renewed
                // token.
                if (!token.isEmpty() && !refreshToken.isEmpty() && AuthManager.isTokenNearExpiry(token)) {
                    AuthManager.renewSessionIfNearExpiry(app);
                }
            }
        }

        Request reqWithSign = sign(request, isNoSign);
        Response response;
        try {
            response = chain.proceed(reqWithSign);
        } catch (IOException conn) {
            // 连接失败：冷却内直接上抛；否则尝试会话自愈，成功则重签重试一次
            long nowCtMs = System.currentTimeMillis();
            // The cooldown is shared by every request. Within 60 s of any heal attempt, a
            // connection failure is rethrown at once.
            if (nowCtMs - lastConnHealAttemptMs < CONN_HEAL_COOLDOWN_MS) {
                Log.w(TAG, "请求连接失败，但自愈冷却中（" + CONN_HEAL_COOLDOWN_MS + "ms 内已尝试过），直接上抛避免多余往返");
                throw conn;
            }
            lastConnHealAttemptMs = nowCtMs;
            Log.e(TAG, "请求连接失败（" + conn.getMessage() + "），尝试会话自愈后重试");
            Context ctApp = SignKey.getAppContext();
            if (ctApp != null) {
                // A result of 0 is the only one that leads to a retry. Any other result, or a
                // missing context, rethrows the original exception.
                int c = AuthManager.ensureSessionSync(ctApp);
                Log.i(TAG, "连接失败自愈(密码优先真实登录): -> " + c);
                if (c == 0) {
                    // The original request is signed again rather than reqWithSign, because
                    // addHeader would otherwise stack a second set of signature headers.
                    // Re-signing also gives the retry a fresh timestamp and nonce.
                    Request retryReq = sign(request, isNoSign).newBuilder().tag(RETRY_TAG).build();
                    Log.i(TAG, "连接失败后会话已恢复，重试一次");
                    // An IOException from the retry propagates to the caller.
                    return chain.proceed(retryReq);
                }
            }
            throw conn;
        }
        if (response.code() == 401 && !isNoSign && !atRetry) {
            // Clears the key-fetch cooldown so that the recovery steps below can fetch a new key
            // straight away.
            SignKey.resetIssueCooldown();
            Context app = SignKey.getAppContext();
            if (app != null) {
                // A status of 0 means the session can be used again. Any other value falls through
                // to the second recovery path below.
                int s = AuthManager.resolveSessionStatus(app);
                Log.i(TAG, "401 自愈(密码优先真实登录): -> " + s);
                if (s == 0) {
                    // 会话已恢复：关闭原响应，重签后重试一次
                    response.close();
                    Request retryReq = sign(request, false).newBuilder().tag(RETRY_TAG).build();
                    Response retryResponse = chain.proceed(retryReq);
                    // 重试后仍是签名校验失败：属终态，带上服务端文案通知会话失效
                    if (retryResponse.code() == 401 && isSignatureMismatch(retryResponse)) {
                        String sigMsg = extractServerMessage(retryResponse);
                        Log.w(TAG, "401 自愈后仍「签名校验失败」（终态），踢回登录页重建密钥");
                        AuthManager.notifySessionLostWithMessage(app, sigMsg);
                        return retryResponse;
                    }
                    Log.i(TAG, "会话已自动恢复（续密钥/静默重登），重试一次");
                    return retryResponse;
                }
                if (s != 0) {
                    // 回退路径：再尝试一次会话自愈
                    int se = AuthManager.ensureSessionSync(app);
                    Log.i(TAG, "401 自愈回退(refresh 优先续期): -> " + se);
                    if (se == 0) {
                        response.close();
                        Request retryReq = sign(request, false).newBuilder().tag(RETRY_TAG).build();
                        Response retryResponse = chain.proceed(retryReq);
                        if (retryResponse.code() == 401 && isSignatureMismatch(retryResponse)) {
                            String sigMsg = extractServerMessage(retryResponse);
                            Log.w(TAG, "refresh 续期后仍「签名校验失败」（终态），踢回登录页重建密钥");
                            AuthManager.notifySessionLostWithMessage(app, sigMsg);
                            return retryResponse;
                        }
                        Log.i(TAG, "refresh 续期后会话已恢复，重试一次");
                        return retryResponse;
                    }
                }
                // Reached only after both heals fail. Only statuses 1 and 2 report the session
                // lost; either way the 401 is returned as is.
                if (s == 2 || s == 1) {
                    // 自愈失败：通知会话失效
                    AuthManager.notifySessionLost(app);
                }
            }
        }
        // This is reached with a 409 only on the first attempt of a signed request. A 401 that
        // could not be healed keeps its code and skips this block.
        if (response.code() == 409 && !isNoSign && !atRetry) {
            String msg409 = extractServerMessage(response);
            // 仅踢下线类 409 才处理，其余业务冲突原样透传
            if (isKickMessage(msg409)) {
                Context ctx409 = SignKey.getAppContext();
                Log.w(TAG, "409 被其他设备挤下线，弹窗返回登录页（不自愈）reason=" + msg409);
                if (ctx409 != null) {
                    // The kick is forced without any heal attempt. Without a context, the 409 is
                    // still returned unchanged below.
                    ConnectionEpochs.forceKick(ctx409, msg409);
                    return response;
                }
            } else {
                Log.i(TAG, "409 业务冲突（非踢线信号），原样透传 msg=" + msg409);
            }
        }
        // Responses of any other code, and all responses for exempt or retried requests, pass
        // through unchanged.
        return response;
    }
}
