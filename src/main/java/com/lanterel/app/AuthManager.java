/*
 * Keeps a login session alive against an authentication server by three routes: trading the stored
 * refresh token at the refresh endpoint, replaying the remembered username and password at the
 * login endpoint, or, with only an access token left, asking SignKey to issue a sign key.
 * ensureSessionSync tries refresh first, then password, then sign-key issue.
 * resolveSessionStatusForced tries password first, then refresh, then sign-key issue. Both begin
 * with a device check that drops a session created on another device, and both map their outcome
 * to one of four status codes. All session state is read from and written to Prefs, and
 * notifySessionLostWithMessage clears it and, in the foreground, opens the login screen.
 */
package com.lanterel.app;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanterel.app.api.SignKey;

import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ClientBuilderConfigurer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AuthManager {

    private static final String TAG = "SessionManager";
    /**
     * Base for the refresh and login endpoints; each full URL is passed through ApiClient.url
     * before a request is built.
     */
    private static final String AUTH_BASE = "https://203.0.113.10:18888";

    public interface SessionListener {
    }
    private static volatile SessionListener sessionListener;
    /**
     * Application context cached by renewSessionIfNearExpiry; it is the fallback for that method
     * and syncUserIdFromToken when they receive a null context.
     */
    private static Context appContext;

    // Reads the "exp" claim from the payload part of a JWT; -1 if absent or unreadable.
    public static long getTokenExpiry(String token) {
        if (token == null || token.isEmpty()) return -1L;
        // Any failure, such as bad Base64, a payload that is not JSON or JSON that is not an
        // object, lands in the catch and yields -1.
        try {
            String[] parts = token.split("\\.");
            if (parts.length < 2) return -1L;
            // Maps the URL-safe Base64 alphabet back to the standard one and restores the stripped
            // padding, e.g. a 10-character payload gives 10 % 4 = 2, so "==" is appended; 11
            // characters get one "=".
            String payload = parts[1].replace('-', '+').replace('_', '/');
            int pad = payload.length() % 4;
            if (pad != 0) payload += "====".substring(0, 4 - pad);
            byte[] dec = Base64.decode(payload, Base64.DEFAULT);
            String json = new String(dec, "UTF-8");
            com.google.gson.JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            // A non-numeric "exp" makes getAsLong throw, which the catch turns into -1.
            if (o.has("exp") && o.get("exp").isJsonPrimitive()) return o.get("exp").getAsLong();
        } catch (Throwable ignored) {}
        return -1L;
    }

    // Reads the "user_id" claim from the payload part of a JWT; -1 if absent or unreadable.
    public static int getUserIdFromToken(String token) {
        if (token == null || token.isEmpty()) return -1;
        try {
            String[] parts = token.split("\\.");
            if (parts.length < 2) return -1;
            String payload = parts[1].replace('-', '+').replace('_', '/');
            int pad = payload.length() % 4;
            if (pad != 0) payload += "====".substring(0, 4 - pad);
            byte[] dec = Base64.decode(payload, Base64.DEFAULT);
            String json = new String(dec, "UTF-8");
            com.google.gson.JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            com.google.gson.JsonElement ue = o.get("user_id");
            if (ue == null || !ue.isJsonPrimitive()) return -1;
            // A claim that getAsInt rejects, such as the string " 42 ", is retried as trimmed text
            // and gives 42; text that still is not a number throws to the outer catch and gives
            // -1.
            try { return ue.getAsInt(); } catch (Throwable t) { return Integer.parseInt(ue.getAsString().trim()); }
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * Runs ensureSessionSync on a new thread; the callback, when not null, is invoked on that
     * background thread, not the main thread.
     */
    public static void ensureSessionAsync(final Context context, final SessionStatusCallback cb) {
        new Thread(() -> {
            int status = ensureSessionSync(context);
            if (cb != null) cb.onResult(status);
        }).start();
    }

    public static int resolveSessionStatus(Context context) {
        return resolveSessionStatusForced(context, false);
    }

    public static int resolveSessionStatusForced(Context context, boolean forceRelogin) {
        // Prefers the application context of the argument and falls back to SignKey.getAppContext;
        // with neither, the result is RESULT_FAIL.
        Context ctx = context != null ? context.getApplicationContext() : SignKey.getAppContext();
        if (ctx == null) return RESULT_FAIL;
        // An explicit logout blocks every recovery route unless forceRelogin is set.
        if (Prefs.isExplicitLogout(ctx) && !forceRelogin) {
            return RESULT_NEEDLOGIN;
        }
        try {
            String sessDeviceId = Prefs.getSessionDeviceId(ctx);
            String curDeviceId = DeviceIds.getDeviceId(ctx);
            // The gate fires only when both ids are non-empty and differ, so a session with no
            // recorded device id always passes it.
            if (!sessDeviceId.isEmpty() && !curDeviceId.isEmpty() && !sessDeviceId.equals(curDeviceId)) {
                Log.w(TAG, "设备闸门触发(密码优先路径)：会话非本机建立 → 清会话，需本机重新登录");
                Prefs.clearSessionKeepPassword(ctx);
                Prefs.clearRefreshToken(ctx);
                return RESULT_NEEDLOGIN;
            }
        } catch (Throwable t) {
            Log.e(TAG, "设备闸门检查异常（不阻断）", t);
        }
        String username = Prefs.getUsername(ctx);
        String password = Prefs.getPassword(ctx);
        if (!username.isEmpty() && !password.isEmpty()) {
            // Only SYN_SUCCESS ends here; SYN_HARD_FAIL, SYN_IN_USE_ELSEWHERE and SYN_RETRY all
            // fall through to the refresh-token route, with a hard failure possibly having already
            // cleared the saved password.
            int r = silentRelogin(ctx, username, password);
            if (r == SYN_SUCCESS) {
                Log.i(TAG, "密码优先：账号密码真实登录成功，已获取最新令牌+sign_key");
                return RESULT_SUCCESS;
            } else if (r == SYN_HARD_FAIL) {
                Log.w(TAG, "密码优先：密码登录失败(HARD_FAIL)，回退 refresh_token 续期");
            }
        }
        if (!Prefs.getRefreshToken(ctx).isEmpty()) {
            int result = refreshAccessToken(ctx);
            if (result == 0) return RESULT_SUCCESS;
            // A rejected refresh leads to RESULT_NEEDLOGIN_MANUAL if no access token is stored;
            // otherwise a sign-key issue with the old token decides between success and
            // RESULT_NEEDLOGIN.
            if (result == 2) {
                if (Prefs.getToken(ctx).isEmpty()) return RESULT_NEEDLOGIN_MANUAL;
                int issRt = SignKey.issueSignKeyWithRecovery(ctx);
                if (issRt == 1) return RESULT_SUCCESS;
                return RESULT_NEEDLOGIN;
            }
            // A transient refresh failure (3) returns RESULT_FAIL at once, without trying the
            // access-token route below.
            return RESULT_FAIL;
        }
        if (!Prefs.getToken(ctx).isEmpty()) {
            int issTok = SignKey.issueSignKeyWithRecovery(ctx);
            if (issTok == 1) return RESULT_SUCCESS;
            // Issue results -2 and 0 are treated as final credential failures; any other result
            // except 1 is reported as a retryable RESULT_FAIL.
            if (issTok == -2 || issTok == 0) {
                Log.w(TAG, "密码优先兜底层：issue_sign_key 终态("+issTok+")，判为凭据失效 → 回登录页重登");
                return RESULT_NEEDLOGIN;
            }
            return RESULT_FAIL;
        }
        return RESULT_NEEDLOGIN;
    }

    /**
     * Status codes returned by the public resolve and ensure methods and passed to
     * SessionStatusCallback; they are private, so callers compare the raw ints 0 to 3.
     */
    private static final int RESULT_SUCCESS     = 0;
    private static final int RESULT_NEEDLOGIN   = 1;
    private static final int RESULT_NEEDLOGIN_MANUAL = 2;
    private static final int RESULT_FAIL        = 3;

    /**
     * A missing or unreadable "exp" counts as near expiry; otherwise the threshold is 24 hours in
     * seconds, e.g. exp = now + 3600 gives 3600 < 86400, true, while now + 100000 gives false.
     */
    public static boolean isTokenNearExpiry(String token) {
        long exp = getTokenExpiry(token);
        if (exp <= 0) return true;
        return (exp - System.currentTimeMillis() / 1000L) < 24 * 3600L;
    }

    public interface SessionStatusCallback { void onResult(int result); }

    /**
     * Its phrase set contains every phrase of isCredentialErrorMessage, so a credential error is
     * also treated as disabled; the extra phrases give a rejection that keeps the saved password.
     */
    private static boolean isAccountDisabledMessage(String msg) {
        if (msg == null || msg.isEmpty()) return false;
        return msg.contains("禁用") || msg.contains("不存在")
                || msg.contains("密码错误") || msg.contains("用户名或密码")
                || msg.contains("已被禁用");
    }

    private static boolean isCredentialErrorMessage(String msg) {
        if (msg == null || msg.isEmpty()) return false;
        return msg.contains("密码错误") || msg.contains("用户名或密码")
                || msg.contains("已被禁用");
    }

    public static void notifySessionLost(Context context) {
        notifySessionLostWithMessage(context, null);
    }

    /**
     * In the background or on the pre-login screen it clears the session, the refresh token and
     * the sign key and does not navigate; only the foreground path opens LoginActivity.
     */
    public static void notifySessionLostWithMessage(Context context, String message) {
        Context ctx = context != null ? context.getApplicationContext() : SignKey.getAppContext();
        if (ctx == null) return;

        boolean foreground = KaixinApplication.isAppInForeground;
        if (!foreground) {
            Log.i(TAG, "notifySessionLost：App 在后台，仅清理本地登录态，不跳转登录页（回前台后处理）");
            try {
                Prefs.clearSessionKeepPassword(ctx);
                Prefs.clearRefreshToken(ctx);
                SignKey.clearSignKey();
            } catch (Throwable ignore) {}
            return;
        }

        if (KaixinApplication.isCurrentActivityPreLogin()) {
            Log.i(TAG, "notifySessionLost：当前为前置登录页，仅清理本地登录态，不跳转登录页");
            try {
                Prefs.clearSessionKeepPassword(ctx);
                Prefs.clearRefreshToken(ctx);
                SignKey.clearSignKey();
            } catch (Throwable ignore) {}
            return;
        }

        // The foreground path clears the session and refresh token but leaves the sign key in
        // place.
        Prefs.clearSessionKeepPassword(ctx);
        Prefs.clearRefreshToken(ctx);
        try {
            android.content.Intent intent = new android.content.Intent(ctx, LoginActivity.class);
            // NEW_TASK is needed because the activity is started from the application context;
            // CLEAR_TASK drops the existing back stack so the login screen stands alone.
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("session_lost", true);
            if (message != null && !message.isEmpty()) {
                intent.putExtra("session_lost_msg", message);
            }
            final Context c = ctx;
            // Starting the activity is posted to the main looper, so this method may be called
            // from any thread.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                try { c.startActivity(intent); } catch (Throwable e) { Log.e(TAG, "跳转登录页失败", e); }
            });
        } catch (Throwable e) {
            Log.e(TAG, "跳转登录页失败", e);
        }
    }

    private static final String REFRESH_URL = AUTH_BASE + "/api/auth/refresh";

    /**
     * Does nothing unless both an access token and a refresh token are stored and the access token
     * is near expiry; the refresh outcome is ignored here.
     */
    public static void renewSessionIfNearExpiry(Context context) {
        if (context != null) appContext = context.getApplicationContext();
        Context ctx = context != null ? context.getApplicationContext() : appContext;
        if (ctx == null) return;
        String token = Prefs.getToken(ctx);
        String refresh = Prefs.getRefreshToken(ctx);
        if (token.isEmpty() || refresh.isEmpty()) return;
        if (!isTokenNearExpiry(token)) return;
        Log.i(TAG, "主动续期触发（access_token 临近过期）");
        refreshAccessToken(ctx);
    }

    // Returns 0 on success, 2 when the credentials are rejected, 3 on any other failure.
    private static int refreshAccessToken(Context context) {
        try {
            // Each call builds its own client from the shared configurer with 15-second connect
            // and read timeouts.
            OkHttpClient apiClient = ClientBuilderConfigurer.configure(new OkHttpClient.Builder())
                .connectTimeout(15L, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(15L, java.util.concurrent.TimeUnit.SECONDS)
                .build();

            com.google.gson.JsonObject body = new com.google.gson.JsonObject();
            body.addProperty("refresh_token", Prefs.getRefreshToken(context));

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            String token = Prefs.getToken(context);
            Request.Builder reqBuilder = new Request.Builder()
                .url(ApiClient.url(REFRESH_URL))
                .addHeader("Content-Type", "application/json");
            // The bearer header is sent only when an access token is still stored; the refresh
            // token itself goes in the JSON body.
            if (!token.isEmpty()) {
                reqBuilder.addHeader("Authorization", "Bearer " + token);
            }
            // The device id header is optional; failing to read it is logged and the request goes
            // out without it.
            try {
                String did = DeviceIds.getDeviceId(context);
                if (did != null && !did.isEmpty()) reqBuilder.addHeader("X-Device-Id", did);
            } catch (Throwable t) {
                Log.w(TAG, "refresh 补 X-Device-Id 失败（忽略）: " + t);
            }
            Request request = reqBuilder.post(RequestBody.create(body.toString(), JSON)).build();

            // The call is synchronous and blocks the calling thread, so this path must run off the
            // Android main thread.
            Response response = apiClient.newCall(request).execute();
            int code = response.code();
            String respJson;
            // The body is read in full before the response is closed in finally; code and
            // isSuccessful remain readable afterwards.
            try {
                ResponseBody rb = response.body();
                respJson = rb != null ? response.body().string() : "";
            } finally {
                response.close();
            }

            if (response.isSuccessful() && !respJson.isEmpty()) {
                com.google.gson.JsonObject resp = com.google.gson.JsonParser.parseString(respJson).getAsJsonObject();
                // A missing or false "success" flag, or a success without an access token, falls
                // through to the error-message classification below.
                if (resp.has("success") && resp.get("success").getAsBoolean()) {
                    // "access_token" is preferred, with "token" as the fallback key.
                    String accessToken = JsonUtils.getFirstString(resp, "access_token", "token");
                    String refreshToken = JsonUtils.getFirstString(resp, "refresh_token");
                    if (!accessToken.isEmpty()) {
                        String username = JsonUtils.getFirstString(resp, "username");
                        String user = username.isEmpty() ? Prefs.getUsername(context) : username;
                        Prefs.save(context, accessToken, user);
                        // The refresh token is replaced only when the server returns a new one;
                        // otherwise the old one stays stored.
                        if (!refreshToken.isEmpty()) {
                            Prefs.saveRefreshToken(context, refreshToken);
                        }
                        // The user id is read from a nested "user" object first and from the top
                        // level only if that gave no positive value; only a positive id is stored.
                        int userId = -1;
                        if (resp.has("user") && resp.get("user").isJsonObject()) {
                            userId = JsonUtils.getInt(resp.getAsJsonObject("user"), "user_id");
                        }
                        if (userId <= 0 && resp.has("user_id")) {
                            userId = JsonUtils.getInt(resp, "user_id");
                        }
                        if (userId > 0) {
                            Prefs.setUserId(context, userId);
                        }
                        boolean signKeyUpdated = SignKey.applyRefreshSignKey(resp);
                        // When the response carries no sign key and none valid is held, a
                        // synchronous issue is attempted, and if that does not return 1 an async
                        // attempt follows; the refresh still reports success either way.
                        if (!signKeyUpdated && !SignKey.hasValidSignKey()) {
                            int issueResult = SignKey.issueSignKeyWithRecovery(context);
                            if (issueResult != 1) {
                                SignKey.ensureSignKeyAsync(context);
                            }
                        }
                        Log.i(TAG, "refresh_token 续期成功" + (signKeyUpdated ? "（含 sign_key）" : ""));
                        return 0;
                    }
                }
                String reason = JsonUtils.parseErrorMessage(resp);
                Log.w(TAG, "refresh_token 续期失败: code=" + code + " msg=" + reason);
                // Returns 2 for disabled or credential messages, clearing the saved password only
                // for credential errors, and 3 for any other rejection.
                if (isAccountDisabledMessage(reason)) {
                    if (isCredentialErrorMessage(reason)) {
                        Prefs.clearPassword(context);
                    } else {
                        Log.i(TAG, "凭证失效但密码可能仍有效，保留记住的密码供登录页预填");
                    }
                    return 2;
                }
                return 3;
            }

            // Non-2xx 401 or 403 responses are classified by their error message like a rejected
            // 2xx body; an unparsable body gives an empty reason and thus 3.
            if (code == 401 || code == 403) {
                String reason = "";
                try {
                    if (!respJson.isEmpty()) {
                        com.google.gson.JsonObject errResp = com.google.gson.JsonParser.parseString(respJson).getAsJsonObject();
                        reason = JsonUtils.parseErrorMessage(errResp);
                    }
                } catch (Throwable ignored) {}
                if (isAccountDisabledMessage(reason)) {
                    if (isCredentialErrorMessage(reason)) {
                        Prefs.clearPassword(context);
                    }
                    return 2;
                }
                return 3;
            }
            // Other statuses, such as 5xx, are treated as transient failures.
            return 3;
        } catch (Throwable e) {
            Log.e(TAG, "refresh_token 续期异常", e);
            return 3;
        }
    }

    public static void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    private static final String LOGIN_URL = AUTH_BASE + "/api/auth/login";

    private static final int SYN_SUCCESS = 0;
    private static final int SYN_IN_USE_ELSEWHERE = 1;
    private static final int SYN_HARD_FAIL = 2;
    private static final int SYN_RETRY   = 3;

    /**
     * Returns one of the SYN_ codes; any exception counts as SYN_RETRY so the caller can try
     * later.
     */
    private static int silentRelogin(Context context, String username, String password) {
        try {
            OkHttpClient apiClient = ClientBuilderConfigurer.configure(new OkHttpClient.Builder())
                    .connectTimeout(15L, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(15L, java.util.concurrent.TimeUnit.SECONDS)
                    .build();

            JsonElement params = LoginActivity.buildLoginParamsSilent(context, username, password, true);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            Request request = new Request.Builder()
                    .url(ApiClient.url(LOGIN_URL))
                    .addHeader("Content-Type", "application/json")
                    .post(RequestBody.create(params.toString(), JSON))
                    .build();

            Response response = apiClient.newCall(request).execute();
            int code = response.code();
            String respJson;
            try {
                ResponseBody rb = response.body();
                respJson = rb != null ? response.body().string() : "";
            } finally {
                response.close();
            }

            if (response.isSuccessful() && !respJson.isEmpty()) {
                com.google.gson.JsonObject resp = com.google.gson.JsonParser.parseString(respJson).getAsJsonObject();
                String newToken = JsonUtils.getFirstString(resp, "access_token", "token");
                if (!newToken.isEmpty()) {
                    String resolvedUsername = JsonUtils.getFirstString(resp, "username");
                    String userToCache = resolvedUsername.isEmpty() ? username : resolvedUsername;
                    Prefs.save(context, newToken, userToCache);
                    // The connection epoch helpers are called right after the new token is saved,
                    // before the refresh token and user id are stored.
                    ConnectionEpochs.resetHandling();
                    ConnectionEpochs.bumpEpoch();
                    String refreshToken = JsonUtils.getFirstString(resp, "refresh_token");
                    if (!refreshToken.isEmpty()) {
                        Prefs.saveRefreshToken(context, refreshToken);
                    }
                    int userId = -1;
                    if (resp.has("user") && resp.get("user").isJsonObject()) {
                        userId = JsonUtils.getInt(resp.getAsJsonObject("user"), "user_id");
                    }
                    if (userId <= 0 && resp.has("user_id")) {
                        userId = JsonUtils.getInt(resp, "user_id");
                    }
                    if (userId > 0) {
                        Prefs.setUserId(context, userId);
                    }

                    // The issue result is ignored; the login counts as successful even if no sign
                    // key is obtained.
                    SignKey.issueSignKeyWithRecovery(context);
                    Log.i(TAG, "记住密码静默重登成功");
                    return SYN_SUCCESS;
                }
                String errMsg = JsonUtils.parseErrorMessage(resp);
                // Within a 2xx body, only the in-use message, then the credential phrases, are
                // checked; the wider disabled phrases are consulted only for 401 and 403.
                if (errMsg != null && errMsg.contains("正在其他设备")) {
                    Log.w(TAG, "静默登录被拒：账号正被其他设备使用，等待用户手动登录");
                    return SYN_IN_USE_ELSEWHERE;
                }
                if (isCredentialErrorMessage(errMsg)) {
                    Prefs.clearPassword(context);
                    return SYN_HARD_FAIL;
                }
                return SYN_RETRY;
            }

            // A 401 or 403 with a disabled or credential message is a hard failure; any other
            // reason is retryable.
            if (code == 403 || code == 401) {
                String reason = "";
                try {
                    if (!respJson.isEmpty()) {
                        reason = JsonUtils.parseErrorMessage(com.google.gson.JsonParser.parseString(respJson).getAsJsonObject());
                    }
                } catch (Throwable ignored) {}
                if (isAccountDisabledMessage(reason)) {
                    if (isCredentialErrorMessage(reason)) {
                        Prefs.clearPassword(context);
                    }
                    return SYN_HARD_FAIL;
                }
                return SYN_RETRY;
            }
            return SYN_RETRY;
        } catch (Throwable e) {
            Log.e(TAG, "静默重登异常", e);
            return SYN_RETRY;
        }
    }

    public static int ensureSessionSync(Context context) {
        Context ctx = context != null ? context.getApplicationContext() : SignKey.getAppContext();
        if (ctx == null) return RESULT_FAIL;
        // Unlike resolveSessionStatusForced, an explicit logout cannot be overridden here.
        if (Prefs.isExplicitLogout(ctx)) return RESULT_NEEDLOGIN;
        try {
            String sessDeviceId = Prefs.getSessionDeviceId(ctx);
            String curDeviceId = DeviceIds.getDeviceId(ctx);
            if (!sessDeviceId.isEmpty() && !curDeviceId.isEmpty() && !sessDeviceId.equals(curDeviceId)) {
                Log.w(TAG, "设备闸门触发：会话建于设备 " + sessDeviceId + "，当前设备 " + curDeviceId + " → 清会话，需重新登录");
                Prefs.clearSessionKeepPassword(ctx);
                Prefs.clearRefreshToken(ctx);
                return RESULT_NEEDLOGIN;
            }
        } catch (Throwable t) {
            Log.e(TAG, "设备闸门检查异常（不阻断，继续恢复）", t);
        }

        String token = Prefs.getToken(ctx);
        String refresh = Prefs.getRefreshToken(ctx);
        String username = Prefs.getUsername(ctx);
        String password = Prefs.getPassword(ctx);

        Log.i(TAG, "ensureSessionSync: tokenEmpty=" + token.isEmpty()
            + " hasRefresh=" + !refresh.isEmpty() + " hasPwd=" + !password.isEmpty()
            + " user=" + username);

        // The refresh token is tried first; a transient failure (3) falls through to the password
        // route below.
        if (!refresh.isEmpty()) {
            int result = refreshAccessToken(ctx);
            if (result == 0) return RESULT_SUCCESS;
            // A rejected refresh falls back to the remembered password; SYN_IN_USE_ELSEWHERE and
            // SYN_RETRY both become RESULT_FAIL.
            if (result == 2) {
                if (!username.isEmpty() && !password.isEmpty()) {
                    int relogin = silentRelogin(ctx, username, password);
                    if (relogin == SYN_SUCCESS) return RESULT_SUCCESS;
                    if (relogin == SYN_HARD_FAIL) return RESULT_NEEDLOGIN_MANUAL;
                    return RESULT_FAIL;
                }
                return RESULT_NEEDLOGIN_MANUAL;
            }
        }
        // Reached only when no refresh token is stored or the refresh failed transiently.
        if (!username.isEmpty() && !password.isEmpty()) {
            int relogin = silentRelogin(ctx, username, password);
            if (relogin == SYN_SUCCESS) {
                return RESULT_SUCCESS;
            } else if (relogin == SYN_HARD_FAIL) {
                return RESULT_NEEDLOGIN_MANUAL;
            }
            return RESULT_FAIL;
        }
        // The last route is for a stored access token with no usable password; issue results 0 and
        // -2 fall through to RESULT_NEEDLOGIN, other failures give RESULT_FAIL.
        if (!token.isEmpty()) {
            int issueResult = SignKey.issueSignKeyWithRecovery(ctx);
            if (issueResult == 1) {
                return RESULT_SUCCESS;
            }
            if (issueResult != 0 && issueResult != -2) {
                return RESULT_FAIL;
            }
        }
        return RESULT_NEEDLOGIN;
    }

    public static void resolveSessionStatusAsync(final Context context, final SessionStatusCallback cb) {
        resolveSessionStatusAsyncForced(context, cb, false);
    }

    /**
     * Runs resolveSessionStatusForced on a new thread; the callback, when not null, is invoked on
     * that background thread.
     */
    public static void resolveSessionStatusAsyncForced(final Context context, final SessionStatusCallback cb, final boolean forceRelogin) {
        new Thread(() -> {
            int result = resolveSessionStatusForced(context, forceRelogin);
            if (cb != null) cb.onResult(result);
        }).start();
    }

    // Stores the user id carried in the saved access token, if any.
    public static void syncUserIdFromToken(Context context) {
        // Falls back to the context cached by renewSessionIfNearExpiry; a non-positive id from the
        // token leaves the stored id unchanged.
        Context ctx = context != null ? context.getApplicationContext() : appContext;
        if (ctx == null) return;
        int userId = getUserIdFromToken(Prefs.getToken(ctx));
        if (userId > 0) {
            Prefs.setUserId(ctx, userId);
        }
    }

}
