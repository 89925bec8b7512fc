/*
 * Static helpers that produce strings: a current-time formatter, plus AES encryption and a SHA-256
 * digest of UTF-8 text. encrypt and hash both finish in toHex, so every output byte becomes
 * exactly two lowercase hex characters.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 결제 파라미터 암호화/해시 유틸리티.
 */
public class CryptoUtil {

    /** 현재 시각을 yyyyMMddHHmmss 형식으로 반환. */
    public static String getDateTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date());
    }

    /**
     * AES-128 로 암호화하여 16진수 문자열로 반환 (URL 쿼리에 그대로 넣을 수 있다).
     * @param key - 16 바이트 키
     */
    public static String encrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes are used directly as the AES key, so the key must encode to a
        // valid AES key length (16, 24 or 32 bytes); any other length makes init throw.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));

        return toHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** SHA-256 해시를 16진수 소문자 문자열로 반환. */
    public static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this path is not expected; it is
            // rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff maps negative bytes into 0..255, so byte -1 prints as "ff" instead
            // of a sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
