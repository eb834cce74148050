/*
 * Proves to the server that the device keystore can attest a key. It fetches a challenge for the
 * device id, generates an Android Keystore key with that challenge bound into its attestation, and
 * posts the certificate chain back for verification. startAttestation admits one run at a time
 * through the inProgress flag and starts a ContextTask on a new thread. requestAttestation does
 * the blocking network and keystore work, clears the flag, and reports pass or failure to the
 * callback. Failures are also posted to a report endpoint.
 */
package com.lanterel.app;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;
import com.lanterel.app.api.SignKey;

import java.io.StringWriter;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Response;

public final class KeyAttestation {

    /**
     * Receives passed plus a user-facing message: a success text, or the error from runChallenge
     * or from the exception path.
     */
    public interface AttestationCallback {
        void onResult(boolean passed, String message);
    }

    /**
     * Set by startAttestation and cleared only in requestAttestation's finally block; until that
     * block runs, further startAttestation calls are refused.
     */
    private static final AtomicBoolean inProgress = new AtomicBoolean(false);

    /**
     * Flattens newlines and keeps at most 500 characters, so one long exception text cannot swamp
     * a report or the combined failure message; null becomes an empty string.
     */
    private static String truncateForLog(String value) {
        if (value == null) return "";
        String cleaned = value.replace('\n', ' ');
        return cleaned.length() > 500 ? cleaned.substring(0, 500) : cleaned;
    }

    private static void notifyResult(AttestationCallback callback, boolean passed, String message) {
        // The callback runs on the calling thread, before the log line; nothing here posts it
        // elsewhere.
        if (callback != null) callback.onResult(passed, message);
        Log.i("Attestation", (passed ? "PASS " : "DENY ") + message);
    }

    public static void startAttestation(Context context, AttestationCallback callback) {
        // compareAndSet lets exactly one caller flip the flag. A concurrent second call gets an
        // immediate failure through the callback instead of a second thread.
        if (inProgress.compareAndSet(false, true)) {
            Thread thread = new Thread(new ContextTask(context, callback), "ka-attestation");
            thread.start();
        } else {
            notifyResult(callback, false, "已有认证进行中");
        }
    }

    public static void requestAttestation(Context context, AttestationCallback callback) {
        String error = null;
        try {
            // runChallenge returns null for success or a message for a handled failure. Only
            // thrown errors reach the catch, which also reports them.
            error = runChallenge(context);
        } catch (Throwable t) {
            Log.w("Attestation", "attestation failed", t);
            error = "异常:" + t.getClass().getSimpleName() + (t.getMessage() != null ? ":" + t.getMessage() : "");
            reportError(context, error, t);
        } finally {
            // Cleared before the callback is invoked, so a callback may start a new attestation at
            // once.
            inProgress.set(false);
        }
        if (error == null) {
            notifyResult(callback, true, "设备硬件认证通过");
        } else {
            notifyResult(callback, false, error);
        }
    }

    /**
     * Best effort: it builds a report from the device id, truncated error, top stack frame, brand,
     * model and SDK level, and sends it synchronously. Any failure, network included, is swallowed
     * so reporting never replaces the original error.
     */
    private static void reportError(Context context, String error, Throwable t) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("device_id", SignKey.getDeviceId(context) == null ? "" : SignKey.getDeviceId(context));
            body.addProperty("error", error == null ? "" : truncateForLog(error));
            String where = (t != null && t.getStackTrace().length > 0) ? truncateForLog(t.getStackTrace()[0].toString()) : "";
            body.addProperty("where", where);
            String brand = Build.BRAND;
            body.addProperty("brand", brand == null ? "" : brand);
            String model = Build.MODEL;
            body.addProperty("model", model == null ? "" : model);
            body.addProperty("sdk", Build.VERSION.SDK_INT);
            body.addProperty("app_version", "2.0.5");
            ApiClient.get().create(ApiService.class).attestationReport(body).execute();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null when the server accepts the chain, otherwise a message. Every network call uses
     * execute(), so this blocks its thread for the challenge and verification round trips.
     */
    private static String runChallenge(Context context) throws Exception {
        String did = SignKey.getDeviceId(context);
        if (did == null || did.isEmpty()) return "设备号未初始化";

        ApiService svc = ApiClient.get().create(ApiService.class);

        JsonObject chBody = new JsonObject();
        chBody.addProperty("device_id", did);
        Response<JsonObject> chResp = svc.attestationChallenge(chBody).execute();
        JsonObject chBodyJ = chResp.body();
        // A missing body puts the HTTP status code in the message; a body that reports failure
        // supplies its own error text.
        if (chBodyJ == null || !JsonUtils.isSuccess(chBodyJ)) {
            return "挑战下发失败：" + (chBodyJ == null ? chResp.code() : JsonUtils.parseErrorMessage(chBodyJ));
        }

        String nonce;
        try {
            // A missing data object, a missing challenge field or a non-string value all end up in
            // the catch.
            nonce = chBodyJ.getAsJsonObject("data").get("challenge").getAsString();
        } catch (Exception e) {
            return "挑战响应格式异常";
        }
        if (nonce == null || nonce.isEmpty()) return "挑战为空";
        // These UTF-8 bytes are what gets bound into the attestation certificate.
        byte[] challengeBytes = nonce.getBytes("UTF-8");

        Certificate[] chain = null;
        Throwable s1Err = null, s2Err = null, s3Err = null, s4Err = null, s5Err = null;

        // Runs up to two rounds, each trying five key specs in order and stopping at the first
        // non-empty chain; rounds are 1 s apart and levels 250 ms apart. An interrupt during the
        // round pause stops retrying, while sleepQuietly only restores the flag and carries on.
        for (int attempt = 0; attempt < 2 && (chain == null || chain.length == 0); attempt++) {
            if (attempt > 0) {
                try { Thread.sleep(1000); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
            try {
                // L1: EC on secp256r1 with device properties requested.
                chain = generateKeyChain(challengeBytes, KeyProperties.KEY_ALGORITHM_EC, true, true, true);
            } catch (Throwable t) {
                s1Err = t;
                Log.w("Attestation", "L1 EC+curve+props failed", t);
            }

            if (chain == null || chain.length == 0) {
                sleepQuietly(250);
                try {
                    // L2: RSA 2048 with device properties requested.
                    chain = generateKeyChain(challengeBytes, KeyProperties.KEY_ALGORITHM_RSA, false, true, false);
                } catch (Throwable t) {
                    s2Err = t;
                    Log.w("Attestation", "L2 RSA+props failed", t);
                }
            }

            if (chain == null || chain.length == 0) {
                sleepQuietly(250);
                try {
                    // L3: EC on secp256r1 without device properties. L4 is RSA 2048 without them,
                    // and L5 is EC with no curve set, leaving the size to the provider default.
                    chain = generateKeyChain(challengeBytes, KeyProperties.KEY_ALGORITHM_EC, true, false, true);
                } catch (Throwable t) {
                    s3Err = t;
                    Log.w("Attestation", "L3 EC+curve failed", t);
                }
            }

            if (chain == null || chain.length == 0) {
                sleepQuietly(250);
                try {
                    chain = generateKeyChain(challengeBytes, KeyProperties.KEY_ALGORITHM_RSA, false, false, false);
                } catch (Throwable t) {
                    s4Err = t;
                    Log.w("Attestation", "L4 RSA failed", t);
                }
            }

            if (chain == null || chain.length == 0) {
                sleepQuietly(250);
                try {
                    chain = generateKeyChain(challengeBytes, KeyProperties.KEY_ALGORITHM_EC, true, false, false);
                } catch (Throwable t) {
                    s5Err = t;
                    Log.w("Attestation", "L5 EC-noCurve failed", t);
                }
            }
        }

        // Each sN holds the last exception from its level across both rounds. A level that never
        // threw shows 空链, which also covers a null or empty chain returned without an error.
        if (chain == null || chain.length == 0) {
            StringBuilder sb = new StringBuilder("Keystore 出证失败(");
            sb.append("L1-EC:");  sb.append(truncateForLog(s1Err == null ? "空链" : s1Err.toString()));
            sb.append("/L2-RSA:"); sb.append(truncateForLog(s2Err == null ? "空链" : s2Err.toString()));
            sb.append("/L3-ECnp:"); sb.append(truncateForLog(s3Err == null ? "空链" : s3Err.toString()));
            sb.append("/L4-RSAnp:"); sb.append(truncateForLog(s4Err == null ? "空链" : s4Err.toString()));
            sb.append("/L5-ECnc:"); sb.append(truncateForLog(s5Err == null ? "空链" : s5Err.toString()));
            sb.append(")");
            String msg = sb.toString();
            // The report's stack frame comes from L5's error, or from L4's when L5 never threw.
            reportError(context, msg, s5Err != null ? s5Err : s4Err);
            return msg;
        }

        JsonObject verifyBody = new JsonObject();
        verifyBody.addProperty("device_id", did);
        JsonArray certArr = new JsonArray();
        for (Certificate c : chain) {
            StringWriter sw = new StringWriter();
            sw.write("-----BEGIN CERTIFICATE-----\n");
            // Base64.DEFAULT wraps lines and ends with a newline, so the END marker starts its own
            // line. Each entry is a complete PEM block, in the keystore's order with the key's own
            // certificate first.
            sw.write(Base64.encodeToString(c.getEncoded(), Base64.DEFAULT));
            sw.write("-----END CERTIFICATE-----\n");
            certArr.add(sw.toString());
        }
        verifyBody.add("certificates", certArr);

        String vbrand = Build.BRAND;
        verifyBody.addProperty("brand", vbrand == null ? "" : vbrand);
        String vmodel = Build.MODEL;
        verifyBody.addProperty("model", vmodel == null ? "" : vmodel);
        String vos = Build.VERSION.RELEASE;
        verifyBody.addProperty("os_version", vos == null ? "" : vos);

        Response<JsonObject> vResp = svc.attestationVerify(verifyBody).execute();
        JsonObject vBody = vResp.body();
        // A missing body is reported with the status code; a failure body returns the server's
        // message, which becomes the callback text.
        if (vBody == null) return "验证响应为空(" + vResp.code() + ")";
        if (!JsonUtils.isSuccess(vBody)) {
            return JsonUtils.parseErrorMessage(vBody);
        }
        return null;
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Generates a fresh signing key under one fixed alias with the challenge attached, and returns
     * the keystore's chain for it, which may be null. useCurve marks EC: with ecNamedCurve it pins
     * secp256r1, and without it no size is set. RSA always gets 2048 bits. includeDeviceProps asks
     * for device identifiers in the attestation when the SDK check passes.
     */
    private static Certificate[] generateKeyChain(byte[] challenge,
                                                  String algorithm,
                                                  boolean useCurve,
                                                  boolean includeDeviceProps,
                                                  boolean ecNamedCurve) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Any older key under the alias is deleted first, so the chain read back belongs to the
        // key just generated with this challenge.
        if (ks.containsAlias("ka_attest_key_v1")) {
            ks.deleteEntry("ka_attest_key_v1");
        }

        KeyGenParameterSpec.Builder spec =
                new KeyGenParameterSpec.Builder("ka_attest_key_v1",
                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAttestationChallenge(challenge);

        if (useCurve && ecNamedCurve) {
            spec.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
        } else if (!useCurve) {
            spec.setKeySize(2048);
        }

        // The try keeps a rejected device-properties request from failing the whole level; the key
        // is then generated without it.
        if (includeDeviceProps && Build.VERSION.SDK_INT >= 30) {
            try {
                spec.setDevicePropertiesAttestationIncluded(true);
            } catch (Throwable t) {
            }
        }

        KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, "AndroidKeyStore");
        kpg.initialize(spec.build());
        // The returned pair is not used. Generation stores the key and its attestation chain under
        // the alias, which the next line reads back.
        kpg.generateKeyPair();
        return ks.getCertificateChain("ka_attest_key_v1");
    }
}
