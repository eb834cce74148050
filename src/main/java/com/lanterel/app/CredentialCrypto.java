/*
 * Encrypts a login credential for storage on the device and decrypts it again. It prefers an
 * RSA-OAEP key pair held in the Android Keystore and falls back to AES-GCM with a key hashed from
 * ANDROID_ID. encrypt tries each scheme in turn and returns a value only after decrypt has turned
 * it back into the same text. decrypt picks the scheme from the stored prefix. Every failure
 * becomes an empty string instead of an exception.
 */
package com.lanterel.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 登录密码的设备端加解密。
 *
 * 方案：
 *   1. 首选 Android Keystore RSA；
 *   2. Keystore 不可用时回退到基于 ANDROID_ID 派生的 AES-GCM。
 *
 * 存储格式：prefix + base64(payload)
 *   KS:   ← Keystore RSA
 *   AES:  ← 软件 AES-GCM
 *   无前缀 ← 按 Keystore RSA 解密（写入不会产生）
 */
public final class CredentialCrypto {

    /* 对外 API ─────────────────────────────────────────────────────── */

    /** 加密身份信息，返回带前缀的密文；失败时返回空串。 */
    public static String encrypt(Context context, String plainText) {
        // Empty output means both "nothing to store" and "encryption failed"; callers cannot tell
        // these apart.
        if (plainText == null || plainText.isEmpty()) {
            return "";
        }
        // 优先走 Keystore
        String ksResult = encryptRsa(plainText);
        // An empty RSA result means some Keystore step threw.
        if (!ksResult.isEmpty()) {
            String stored = "KS:" + ksResult;
            // 验证可解密
            if (plainText.equals(decrypt(context, stored))) {
                return stored;
            }
        }
        // Keystore 不可用或校验失败时降级到软件 AES-GCM
        String aesResult = encryptAes(context, plainText);
        if (!aesResult.isEmpty()) {
            String stored = "AES:" + aesResult;
            if (plainText.equals(decrypt(context, stored))) {
                return stored;
            }
        }
        // Both schemes failed or failed their round trip.
        return "";
    }

    /** 解密身份信息，返回明文；密文损坏 / 缺失时返回空串。 */
    public static String decrypt(Context context, String cipherText) {
        if (cipherText == null || cipherText.isEmpty()) {
            return "";
        }
        try {
            // Prefixes are stripped before decoding: "KS:" is 3 characters and "AES:" is 4, so
            // "AES:abcd" passes "abcd" on.
            if (cipherText.startsWith("KS:")) {
                return decryptRsa(cipherText.substring(3));
            }
            if (cipherText.startsWith("AES:")) {
                return decryptAes(context, cipherText.substring(4));
            }
            // 无前缀时按 Keystore RSA 解密
            return decryptRsa(cipherText);
        } catch (Exception ignored) {
            return "";
        }
    }

    /* Keystore RSA ─────────────────────────────────────────────────── */

    private static final String KEY_ALIAS = "kaixin_login_pwd";

    /**
     * Generates the 2048-bit RSA pair once under KEY_ALIAS and returns early afterwards. OAEP with
     * SHA-256 is fixed here and must match the cipher transformation below. No user authentication
     * is required, so decryption needs no unlock prompt.
     */
    private static void ensureRsaKey() throws Exception {
        KeyStore ks = loadKeyStore();
        if (ks.containsAlias(KEY_ALIAS)) {
            return;
        }
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setUserAuthenticationRequired(false)
                .build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        generator.initialize(spec);
        generator.generateKeyPair();
    }

    /**
     * Only the public key from the certificate is needed to encrypt. With a 2048-bit key and
     * SHA-256 OAEP, the plaintext is limited to 256 − 2·32 − 2 = 190 UTF-8 bytes. Longer input
     * makes doFinal throw, which returns "" and sends encrypt to AES.
     */
    private static String encryptRsa(String plainText) {
        try {
            ensureRsaKey();
            KeyStore ks = loadKeyStore();
            java.security.cert.Certificate cert = ks.getCertificate(KEY_ALIAS);
            PublicKey publicKey = cert.getPublicKey();
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    private static String decryptRsa(String cipherText) {
        try {
            KeyStore ks = loadKeyStore();
            // Decryption never creates the key; without the alias, every KS value reads as "".
            if (!ks.containsAlias(KEY_ALIAS)) {
                return "";
            }
            PrivateKey privateKey = (PrivateKey) ks.getKey(KEY_ALIAS, null);
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] decrypted = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * An AndroidKeyStore instance must be loaded, here with null, before any alias lookup.
     */
    private static KeyStore loadKeyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    /* 软件 AES-GCM（fallback） ─────────────────────────────────────── */

    private static String encryptAes(Context context, String plainText) {
        try {
            SecretKeySpec key = deriveAesKey(context);
            // Each call uses a fresh random 12-byte nonce. The stored bytes are nonce followed by
            // ciphertext and the 16-byte GCM tag. For example, 5 plaintext bytes become 12 + 5 +
            // 16 = 33 bytes before base64.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(iv));
            byte[] ciphertext = cipher.doFinal(plainText.getBytes("UTF-8"));
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            out.write(iv);
            out.write(ciphertext);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    private static String decryptAes(Context context, String cipherText) {
        try {
            byte[] raw = Base64.decode(cipherText, Base64.NO_WRAP);
            // The length guard rejects input with no bytes after the nonce. Other too-short input
            // fails tag verification in doFinal and also yields "".
            if (raw.length <= 12) {
                return "";
            }
            byte[] iv = java.util.Arrays.copyOfRange(raw, 0, 12);
            byte[] ciphertext = java.util.Arrays.copyOfRange(raw, 12, raw.length);
            SecretKeySpec key = deriveAesKey(context);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(iv));
            return new String(cipher.doFinal(ciphertext), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 基于 ANDROID_ID 派生 AES key；取不到时使用固定的默认设备 ID。
     */
    private static SecretKeySpec deriveAesKey(Context context) throws Exception {
        // The key is the 32-byte SHA-256 of the device ID plus a fixed suffix, giving AES-256. The
        // same ID always gives the same key, so AES values decrypt only while ANDROID_ID stays
        // unchanged.
        String androidId = "";
        try {
            androidId = android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }
        // A failed or empty lookup falls back to a built-in constant ID.
        if (androidId == null || androidId.isEmpty()) {
            androidId = "kaixin_default_device_id";
        }
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest((androidId + ":kaixin_login_pwd_v1_fixed_salt").getBytes("UTF-8"));
        return new SecretKeySpec(hash, "AES");
    }
}
