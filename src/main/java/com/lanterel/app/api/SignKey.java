/*
 * Manages a per-install root secret and a short-lived sign_key fetched from the server. The secret
 * is created once as 32 random bytes in hex, stored in SharedPreferences encrypted with an
 * AndroidKeyStore RSA public key, and cached in a static field after the first read.
 * registerDevice sends its SHA-256 hex, while issueSignKeyResult sends the secret itself and
 * stores the returned sign_key. Issuing goes through issueSignKeySingleFlight, which under
 * ISSUE_LOCK applies a 10-second cooldown and makes concurrent callers wait for the in-flight
 * request. issueSignKeyWithRecovery adds register-then-retry on a device mismatch. init should run
 * first, because several getters return empty or zero while appCtx is null.
 */
package com.lanterel.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanterel.app.DeviceIds;
import com.lanterel.app.JsonUtils;
import com.lanterel.app.Prefs;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import com.lanterel.app.RootDetector;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 设备与 sign_key 管理
 */
public final class SignKey {

    /**
     * Holds the Base64 RSA ciphertext of the secret. If this key is renamed, the lookup finds
     * nothing and a brand-new secret is generated and stored.
     */
    private static final String DEVICE_SECRET_ENC_PREF = "device_secret_enc";
    /**
     * If the alias changes, a fresh key pair is generated under the new alias. Decrypting existing
     * ciphertext then fails, and loadOrCreateSecret drops to its fallback branch.
     */
    private static final String KEYSTORE_ALIAS = "kaixin_device_secret";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * Must agree with the ECB block mode and PKCS1 padding declared at key generation; otherwise
     * the keystore refuses to initialise the cipher.
     */
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    private static final String TAG = "SignKey";

    // 根密钥缓存（仅首次调用访问 SP+KeyStore 解密，后续走内存）
    private static volatile String deviceSecret = null;
    // 保存的 Application Context，供其余方法使用
    private static Context appCtx = null;

    /** issue_sign_key 结果码 */
    public static final int SIGN_OK = 1;
    /**
     * SIGN_NETWORK doubles as the initial value of lastIssueResult, so a waiter that times out
     * before any request has finished sees a network failure.
     */
    public static final int SIGN_AUTH_INVALID = 0;
    public static final int SIGN_NETWORK = -1;
    /** 错误信息为"设备未注册"/"设备密钥校验失败"时返回：需先 registerDevice 后重试 */
    public static final int SIGN_DEVICE_MISMATCH = -2;

    /** 主动调用 issue_sign_key 成功后的冷却时间（毫秒），冷却期内且 sign_key 有效时直接返回成功 */
    private static final long ISSUE_COOLDOWN_MS = 10_000L;
    /** 等待其他进行中申请完成的最长时间（毫秒） */
    private static final long ISSUE_WAIT_MAX_MS = 20_000L;
    /**
     * True only from the moment one thread claims the issuer role until its finally block. It is
     * volatile because isIssueInFlight reads it without the lock.
     */
    private static volatile boolean issuing = false;
    /**
     * Wall-clock milliseconds of the last successful issue. The value 0 disables the cooldown
     * check.
     */
    private static volatile long lastIssueOkAtMs = 0L;
    /** 上次主动申请的真实结果（SIGN_OK/AUTH_INVALID/SIGN_DEVICE_MISMATCH/SIGN_NETWORK），
     *  供互斥模式下其它并发请求了解申请结果，决定是否继续重试 */
    private static volatile int lastIssueResult = SIGN_NETWORK;
    /** 仅用于 issue_sign_key 申请链路的互斥锁对象 */
    private static final Object ISSUE_LOCK = new Object();

    /** 保存 Application Context，供其余方法使用 */
    public static void init(Context context) {
        // A null argument leaves any previously saved context in place.
        if (context != null) {
            appCtx = context.getApplicationContext();
        }
    }

    /**
     * 获取设备ID（使用 init 保存的 Context）
     */
    public static String getDeviceId() {
        return appCtx == null ? "" : DeviceIds.getDeviceId(appCtx);
    }

    /**
     * 获取设备ID，context 为空时使用 init 保存的 Context；作为请求头 X-Device-Id 发送给服务器
     */
    public static String getDeviceId(Context context) {
        return DeviceIds.getDeviceId(context == null ? appCtx : context);
    }

    // ============================ 设备密钥（根密钥）============================

    /**
     * 获取设备根密钥（首次调用生成并持久化；后续从 SP + KeyStore 解密返回）
     * 仅首次调用会访问 SharedPreferences 与 KeyStore，结果缓存在 JVM 内存，
     * 后续所有调用直接返回内存值，不会每次访问文件/KeyStore。
     */
    public static String getDeviceSecret() {
        // The volatile field lets the unlocked first check see a fully written value. The second
        // check inside the lock stops two threads from each generating and persisting a different
        // secret.
        if (deviceSecret == null) {
            synchronized (SignKey.class) {
                if (deviceSecret == null) {
                    deviceSecret = loadOrCreateSecret();
                }
            }
        }
        // loadOrCreateSecret returns a value on every path, so this guard only matters if that
        // changes. Callers treat an empty string as missing.
        return deviceSecret != null ? deviceSecret : "";
    }

    /**
     * 计算设备密钥的 SHA-256 哈希（用于注册设备）
     */
    public static String getDeviceSecretHash() {
        // Produces 64 lowercase hex characters. It is empty only if the digest itself throws.
        return sha256Hex(getDeviceSecret());
    }

    /**
     * 获取或创建 AndroidKeyStore 中的 RSA 密钥对
     */
    private static KeyPair getOrCreateKeyPair() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The AndroidKeyStore must be loaded with a null parameter before aliases can be queried.
        keyStore.load(null);
        // Reusing the existing pair keeps earlier ciphertext decryptable. If either half comes
        // back null, control falls through and a new pair replaces the alias.
        if (keyStore.containsAlias(KEYSTORE_ALIAS)) {
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEYSTORE_ALIAS, null);
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(KEYSTORE_ALIAS);
            PublicKey publicKey = cert.getPublicKey();
            if (privateKey != null && publicKey != null) {
                return new KeyPair(publicKey, privateKey);
            }
        }

        // The pair is generated inside AndroidKeyStore and stored under the alias, so the private
        // key is only used through the keystore. No user authentication is required, so background
        // threads can decrypt.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
        keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setUserAuthenticationRequired(false)
                .build());
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * RSA 公钥加密，结果为 Base64
     */
    private static String rsaEncrypt(String plain) throws Exception {
        // The pair is fetched from the keystore on every call; nothing is cached here.
        KeyPair kp = getOrCreateKeyPair();
        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, kp.getPublic());
        // 2048-bit RSA with PKCS#1 v1.5 padding accepts at most 256 - 11 = 245 bytes, so the
        // 64-character hex secret fits in one block.
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * RSA 解密（KeyStore 私钥解密）
     */
    private static String rsaDecrypt(String b64) throws Exception {
        KeyPair kp = getOrCreateKeyPair();
        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        // NO_WRAP matches the flag used by rsaEncrypt.
        byte[] decoded = Base64.decode(b64, Base64.NO_WRAP);
        byte[] decrypted = cipher.doFinal(decoded);
        return new String(decrypted, "UTF-8");
    }

    /**
     * 加载或创建根密钥。
     * 根密钥动态生成（随机 32 字节，hex 编码）+ RSA 公钥加密 + SP 持久化。
     * KeyStore 不可用时降级为 SP 中持久化的明文随机串。
     */
    private static String loadOrCreateSecret() {
        // If stored ciphertext exists and decrypts to a non-empty string, it is returned. If
        // nothing is stored, or the result is empty, a new secret is created. A decryption
        // exception skips creation and goes straight to the catch branch.
        try {
            SharedPreferences sp = prefs();
            String enc = sp.getString(DEVICE_SECRET_ENC_PREF, null);
            if (enc != null) {
                String secret = rsaDecrypt(enc);
                if (secret != null && !secret.isEmpty()) {
                    return secret;
                }
            }
            String newSecret = randomHex(32);
            // apply() writes asynchronously, so the new secret is returned and used before it is
            // necessarily on disk.
            sp.edit().putString(DEVICE_SECRET_ENC_PREF, rsaEncrypt(newSecret)).apply();
            return newSecret;
        } catch (Throwable t) {
            // KeyStore 不可用：降级为持久化随机串
            Log.e(TAG, "根密钥生成/读取失败，使用持久化兜底随机串（按安装稳定）", t);
            // The fallback secret is kept in plain text under its own key and reused on later
            // launches. The encrypted entry is tried again first on each new process.
            try {
                SharedPreferences sp = prefs();
                String fallback = sp.getString("device_secret_fallback", null);
                if (fallback == null || fallback.isEmpty()) {
                    fallback = randomHex(32);
                    sp.edit().putString("device_secret_fallback", fallback).apply();
                }
                return fallback;
            } catch (Throwable t2) {
                // Last resort when prefs() also fails, for example when appCtx is null. This value
                // is never persisted, so it differs on every process start.
                return randomHex(32);
            }
        }
    }

    /**
     * Throws NullPointerException when init was never called. Only loadOrCreateSecret catches
     * that.
     */
    private static SharedPreferences prefs() {
        return appCtx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE);
    }

    /**
     * For byteLen 32 this yields 64 characters. The formatter prints a negative byte as unsigned,
     * so (byte) -1 becomes "ff".
     */
    private static String randomHex(int byteLen) {
        SecureRandom sr = new SecureRandom();
        byte[] bytes = new byte[byteLen];
        sr.nextBytes(bytes);
        StringBuilder hex = new StringBuilder(byteLen * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String sha256Hex(String v) {
        try {
            // The try exists because both getInstance and getBytes(String) throw checked
            // exceptions.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(v.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ============================ sign_key 管理 ============================

    public static String getSignKey() {
        return appCtx == null ? "" : Prefs.getSignKey(appCtx);
    }

    public static long getSignKeyExpiresAt() {
        return appCtx == null ? 0L : Prefs.getSignKeyExpiresAt(appCtx);
    }

    /**
     * Expiry is in epoch seconds, and the key counts as expired 60 seconds early. With exp = 1000,
     * now = 939 is valid but now = 940 is not. exp = 0 means nothing is stored.
     */
    public static boolean hasValidSignKey() {
        if (getSignKey().isEmpty()) return false;
        long exp = getSignKeyExpiresAt();
        long now = System.currentTimeMillis() / 1000;
        return exp > 0 && now < exp - 60;
    }

    /**
     * Silently does nothing before init. expiresAtSec must be an absolute epoch-second value, not
     * a duration.
     */
    public static void setSignKey(String key, long expiresAtSec) {
        if (appCtx != null) {
            Prefs.saveSignKey(appCtx, key, expiresAtSec);
        }
    }

    public static void clearSignKey() {
        if (appCtx != null) Prefs.clearSignKey(appCtx);
    }

    public static Context getAppContext() {
        return appCtx;
    }

    /**
     * 在后台线程申请 sign_key（含设备未注册时的恢复）
     */
    public static void ensureSignKeyAsync(Context ctx) {
        // Starts a new unpooled thread on every call, and the result code is discarded.
        new Thread(() -> {
            issueSignKeyWithRecovery(ctx != null ? ctx : appCtx);
        }).start();
    }

    /**
     * 若 refresh 接口已直接返回新的 sign_key，将其应用到本地。
     *
     * @param data refresh 接口返回的 data 对象
     * @return true 表示已应用新密钥；false 表示服务端未返回/返回空或属于其他设备，调用方应回退到 issue_sign_key
     */
    public static boolean applyRefreshSignKey(JsonObject data) {
        if (data == null) return false;
        String signKey = JsonUtils.getFirstString(data, "sign_key");
        if (signKey.isEmpty()) {
            return false;
        }
        // 服务器返回的 device_id 必须与本地一致才接受
        String srvDeviceId = JsonUtils.getFirstString(data, "device_id");
        String localDeviceId = getDeviceId();
        // Rejection needs both ids to be non-empty and different, ignoring case. A response
        // without device_id is accepted.
        if (!srvDeviceId.isEmpty() && !localDeviceId.isEmpty()
                && !srvDeviceId.equalsIgnoreCase(localDeviceId)) {
            // Only up to the first 8 characters of the foreign id are logged.
            Log.w(TAG, "refresh 返回的 sign_key 属于其他设备("
                    + srvDeviceId.substring(0, Math.min(8, srvDeviceId.length()))
                    + ")，拒绝应用，回退 issue_sign_key");
            return false;
        }
        // The default passed is 604800 seconds, seven days. The duration is converted to absolute
        // epoch seconds before saving.
        long expiresIn = JsonUtils.getLongOrDefault(data, "sign_key_expires_in", 604800L);
        setSignKey(signKey, System.currentTimeMillis() / 1000 + expiresIn);
        Log.i(TAG, "refresh 直接返回的 sign_key 已应用，expires_in=" + expiresIn);
        return true;
    }

    /**
     * 判断是否有主动 issue_sign_key 申请正在进行
     */
    public static boolean isIssueInFlight() {
        // Unlocked snapshot that may change as soon as it is returned.
        return issuing;
    }

    /** 同步执行 issue_sign_key 流程，受冷却期与单 JVM 互斥控制。
     *  冷却期内直接返回，已有人在请求中时短暂等待其结果后返回（不再发新请求）。 */
    public static boolean issueSignKeySync(Context ctx) {
        // Collapses every failure to false, so callers cannot tell a device mismatch from a
        // network error.
        return issueSignKeySingleFlight(ctx) == SIGN_OK;
    }

    /** 带"设备未注册"自动恢复的主动申请：SIGN_DEVICE_MISMATCH 时补 registerDevice 并至多重试 2 次申请 */
    public static int issueSignKeyWithRecovery(Context ctx) {
        int r = issueSignKeySingleFlight(ctx);
        if (r == SIGN_OK) return SIGN_OK;
        if (r == SIGN_DEVICE_MISMATCH) {
            // At most two register-and-issue rounds. For example, mismatch, register, mismatch,
            // register, then the third issue result is returned whatever it is. registerDevice
            // reports nothing, so each round only checks issuance again.
            for (int i = 0; i < 2 && r == SIGN_DEVICE_MISMATCH; i++) {
                registerDevice(ctx);
                // Retries go through issueSignKeySingleFlight. They share the cooldown and the
                // issuing flag, and their results are stored in lastIssueResult.
                r = issueSignKeySingleFlight(ctx);
            }
            if (r == SIGN_OK) return SIGN_OK;
        }
        return r;
    }

    /** 主动申请互斥 + 冷却封装：冷却期内直接返回，已有人在请求中时短暂等待结果后返回，不再发新请求；
     *  返回值为最近一次"真实"结果（SIGN_OK/AUTH_INVALID/SIGN_DEVICE_MISMATCH/SIGN_NETWORK），
     *  供调用方区分处理（尤其 SIGN_DEVICE_MISMATCH 需先 register_device） */
    public static int issueSignKeySingleFlight(Context ctx) {
        long now = System.currentTimeMillis();
        synchronized (ISSUE_LOCK) {
            // Example: after a success at 100000 ms, a call at 105000 ms gets SIGN_OK with no
            // request if the key is still valid. A call at 111000 ms goes on to issue.
            if (lastIssueOkAtMs > 0 && now - lastIssueOkAtMs < ISSUE_COOLDOWN_MS && hasValidSignKey()) {
                Log.i(TAG, "issue_sign_key 冷却中，复用已有 sign_key（距上次成功 "
                        + (now - lastIssueOkAtMs) + "ms），避免并发轮换互相作废");
                return SIGN_OK;
            }
            // wait releases ISSUE_LOCK, which lets the issuing thread enter its locked blocks. The
            // loop rechecks every 500 ms for up to 20 s, and an interrupt ends the wait early.
            if (issuing) {
                long deadline = now + ISSUE_WAIT_MAX_MS;
                while (issuing && System.currentTimeMillis() < deadline) {
                    try {
                        ISSUE_LOCK.wait(500);
                    } catch (InterruptedException ignored) {
                        break;
                    }
                }
                // 仅当已申请成功且 sign_key 仍有效才视为可复用，否则沿用最近真实结果
                return (lastIssueResult == SIGN_OK && hasValidSignKey()) ? SIGN_OK : lastIssueResult;
            }
            // Claiming the flag inside the lock lets only one thread become the issuer. The
            // network call itself runs outside the lock.
            issuing = true;
        }
        try {
            int result = issueSignKeyResult(ctx);
            synchronized (ISSUE_LOCK) {
                // The result is stored before issuing is cleared, so woken waiters read this
                // outcome. A failure clears the cooldown so the next call issues immediately.
                lastIssueResult = result;
                if (result == SIGN_OK) {
                    lastIssueOkAtMs = System.currentTimeMillis();
                } else {
                    lastIssueOkAtMs = 0L;
                }
            }
            return result;
        } finally {
            // Runs even if issueSignKeyResult throws outside its own try. Otherwise issuing would
            // stay true and every later caller would wait out the 20 s limit.
            synchronized (ISSUE_LOCK) {
                issuing = false;
                ISSUE_LOCK.notifyAll();
            }
        }
    }

    /** 重置 issue_sign_key 冷却时间（强制刷新 sign_key 前调用，避免冷却期直接跳过申请） */
    public static void resetIssueCooldown() {
        // Has no effect on a request that is already running.
        synchronized (ISSUE_LOCK) {
            lastIssueOkAtMs = 0L;
        }
    }

    /** 向服务器注册/更新设备：发送 device_id、hash(device_secret)、hardware_serial；失败时静默忽略 */
    public static void registerDevice(Context ctx) {
        Context context = ctx != null ? ctx : appCtx;
        if (context == null) return;
        String token = Prefs.getToken(context);
        // Without a login token no request is sent.
        if (token.isEmpty()) return;

        String deviceId = getDeviceId(context);
        String deviceSecretHash = getDeviceSecretHash();
        if (deviceId.isEmpty() || deviceSecretHash.isEmpty()) return;

        try {
            OkHttpClient client = ClientBuilderConfigurer.configure(new OkHttpClient.Builder())
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();

            JsonObject body = new JsonObject();
            body.addProperty("device_id", deviceId);
            body.addProperty("device_secret_hash", deviceSecretHash);
            body.addProperty("hardware_serial", DeviceIds.getSystemSerial(context));

            MediaType mt = MediaType.get("application/json; charset=utf-8");
            RequestBody reqBody = RequestBody.create(mt, body.toString().getBytes(StandardCharsets.UTF_8));

            // The response status is never checked, so a rejected registration looks the same as a
            // successful one.
            Request req = new Request.Builder().url(ApiClient.url("https://203.0.113.10:18888/api/auth/device/register"))
                    .addHeader("Authorization", "Bearer " + token)
                    .addHeader("X-Device-Id", deviceId)
                    .addHeader("Content-Type", "application/json")
                    .post(reqBody)
                    .build();

            // Closing the response releases the connection even though the body is never read.
            try (Response resp = client.newCall(req).execute()) {
                // 响应内容无需读取，仅关闭
            }
        } catch (Throwable ignored) {}
    }

    /**
     * 一次 issue_sign_key 请求的真实结果：
     * - HTTP 成功 + success + 非空 sign_key → SIGN_OK
     * - 错误信息为"设备未注册"/"设备密钥校验失败" → SIGN_DEVICE_MISMATCH（需先 register_device 后重试）
     * - 其余 HTTP 401/403 → SIGN_AUTH_INVALID（登录态失效）
     * - 其他网络/异常 → SIGN_NETWORK
     */
    public static int issueSignKeyResult(Context ctx) {
        Context context = ctx != null ? ctx : appCtx;
        if (context == null) return SIGN_NETWORK;

        String token = Prefs.getToken(context);
        // A missing token is reported as an auth failure rather than a network failure, so callers
        // treat it as a logged-out state.
        if (token.isEmpty()) return SIGN_AUTH_INVALID;

        String deviceId = getDeviceId(context);
        // On the first call this may hit SharedPreferences and the keystore on the caller's
        // thread.
        String deviceSecretDec = getDeviceSecret();
        Log.i(TAG, "issueSignKeyResult enter: tokenLen=" + token.length()
                + " devIdLen=" + (deviceId == null ? 0 : deviceId.length())
                + " secretLen=" + (deviceSecretDec == null ? 0 : deviceSecretDec.length()));
        if (deviceId.isEmpty() || deviceSecretDec.isEmpty()) {
            Log.w(TAG, "issueSignKeyResult: deviceId/secret 为空 -> SIGN_NETWORK");
            return SIGN_NETWORK;
        }

        // Computed before the request and sent as a boolean field; what the server does with it is
        // outside this class.
        boolean isTampered = RootDetector.isTamperedWithContext(context, false);

        JsonObject body = new JsonObject();
        body.addProperty("device_id", deviceId);
        // Unlike registerDevice, which sends only the SHA-256 hex, this request carries the plain
        // secret.
        body.addProperty("device_secret", deviceSecretDec);
        body.addProperty("tampered", isTampered);
        body.addProperty("hardware_serial", DeviceIds.getSystemSerial(context));

        try {
            OkHttpClient client = ClientBuilderConfigurer.configure(new OkHttpClient.Builder())
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();

            MediaType mt = MediaType.get("application/json; charset=utf-8");
            RequestBody reqBody = RequestBody.create(mt, body.toString().getBytes(StandardCharsets.UTF_8));

            Request req = new Request.Builder().url(ApiClient.url("https://203.0.113.10:18888/api/auth/issue_sign_key"))
                    .addHeader("Authorization", "Bearer " + token)
                    .addHeader("X-Device-Id", deviceId)
                    .addHeader("Content-Type", "application/json")
                    .post(reqBody)
                    .build();

            try (Response resp = client.newCall(req).execute()) {
                int code = resp.code();
                // The body is read once into a string, and both the success path and the error
                // classification reuse it.
                String respBody = resp.body() != null ? resp.body().string() : "";
                if (resp.isSuccessful() && !respBody.isEmpty()) {
                    // A successful status with a body that is not a JSON object throws here, and
                    // the outer catch turns that into SIGN_NETWORK.
                    JsonObject json = JsonParser.parseString(respBody).getAsJsonObject();
                    if (json.has("success") && json.get("success").getAsBoolean()) {
                        String signKey = JsonUtils.getFirstString(json, "sign_key");
                        // The default passed is 1800 seconds. With now = 1000 s the stored expiry
                        // is 2800, and hasValidSignKey stays true until 2740.
                        long expiresIn = JsonUtils.getLongOrDefault(json, "expires_in", 1800L);
                        if (!signKey.isEmpty()) {
                            setSignKey(signKey, System.currentTimeMillis() / 1000 + expiresIn);
                            Log.i(TAG, "issue_sign_key 成功，expires_in=" + expiresIn);
                            return SIGN_OK;
                        }
                    }
                    Log.w(TAG, "issue_sign_key 非成功响应: code=" + code + " body=" + respBody);
                } else {
                    Log.w(TAG, "issue_sign_key HTTP 失败: code=" + code + " body=" + respBody);
                }
                // 错误信息为"设备未注册/设备密钥校验失败"时返回 SIGN_DEVICE_MISMATCH，其余 401/403 按 SIGN_AUTH_INVALID
                String bizMsg = "";
                int bizCode = -1;
                // An unparsable error body is ignored, leaving bizMsg empty and bizCode at -1,
                // which is only logged.
                try {
                    if (!respBody.isEmpty()) {
                        JsonObject err = JsonParser.parseString(respBody).getAsJsonObject();
                        bizMsg = JsonUtils.parseErrorMessage(err);
                        if (err.has("code") && err.get("code").isJsonPrimitive() && err.get("code").getAsJsonPrimitive().isNumber()) {
                            bizCode = err.get("code").getAsInt();
                        }
                    }
                } catch (Exception ignored) {}
                // The mismatch text is checked before the status code, so it wins even on a 401 or
                // 403.
                if (bizMsg.contains("设备未注册") || bizMsg.contains("设备密钥校验失败")) {
                    Log.w(TAG, "issue_sign_key -> SIGN_DEVICE_MISMATCH (需注册设备后重试) code=" + code + " bodyCode=" + bizCode + " msg=" + bizMsg);
                    return SIGN_DEVICE_MISMATCH;
                }
                if (code == 401 || code == 403) {
                    Log.w(TAG, "issue_sign_key -> SIGN_AUTH_INVALID code=" + code + " msg=" + bizMsg);
                    return SIGN_AUTH_INVALID;
                }
                // Every other outcome, such as a 500 or a 200 without a usable key, is reported as
                // a network failure.
                return SIGN_NETWORK;
            }
        } catch (Throwable e) {
            Log.e(TAG, "issueSignKeyResult 异常", e);
            return SIGN_NETWORK;
        }
    }

}
