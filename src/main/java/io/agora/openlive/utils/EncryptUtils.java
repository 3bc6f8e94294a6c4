package io.agora.openlive.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing and the server's reply encryption: md5 for the sign, AES (ECB, PKCS5) under
 * URLUtils.AES_KEY with Base64 for the replies' data and message.
 */
public class EncryptUtils {

    public static String md5(String source) {
        return io.agora.openlive.activities.EncryptUtils.md5Decode32(source);
    }

    public static String decrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(URLUtils.AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    public static String encodeToString(String param) {
        return io.agora.openlive.activities.EncryptUtils.encodeToString(param);
    }

    public static String decodeToString(String key) {
        return io.agora.openlive.activities.EncryptUtils.decodeToString(key);
    }
}
