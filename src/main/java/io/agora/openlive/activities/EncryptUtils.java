/*
 * Static hashing and encoding helpers: MD5 as Base64 or hex, HMAC-SHA1 as Base64, Base64 of
 * strings, and a JPEG-to-Base64 encoder for bitmaps. signParams chains two of them: it hashes the
 * parameters with md5Base64 and signs that text with hmacSHA1Base64.
 */
package io.agora.openlive.activities;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

    /**
     * 先对参数做 MD5 并 Base64 编码，再用 accessKeySecret 做 hmac-sha1 签名
     */
    public static String signParams(String requestParam, String accessKeySecret){
        // Because hmacSHA1Base64 swallows errors, a failed signature comes back as an empty string
        // rather than an exception.
        String base64Data = md5Base64(requestParam);
        return hmacSHA1Base64(accessKeySecret,base64Data);
    }

    /**
     * Returns null for a null bitmap. Quality starts at 100 and drops by 10 while the output
     * exceeds 1228.8 KB. The size is divided by 1024 as integers before the float cast, so
     * 1,258,495 bytes counts as 1228 and stops the loop, while 1,259,520 counts as 1230 and
     * recompresses.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                int quality = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

                while((float)(baos.size()/1024) > 1228.8) {
                    baos.reset();
                    quality = quality - 10;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                }

                // Closing a ByteArrayOutputStream has no effect, so toByteArray still works
                // afterwards.
                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT wraps lines, so the line breaks are stripped to give one
                // continuous string.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT).replaceAll("\r|\n","");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * A 16-byte MD5 digest encodes to 24 Base64 characters including padding. NO_CLOSE does not
     * stop line wrapping, so the line breaks are stripped.
     */
    public static String md5Base64(String param){
        byte[] bytes = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] utf8Bytes = param.getBytes("UTF-8");
            bytes = md.digest(utf8Bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
        return Base64.encodeToString(bytes,Base64.NO_CLOSE).replaceAll("\r|\n","");
    }

    /**
     * key signs value. A 20-byte HMAC gives 28 Base64 characters, and any failure yields an empty
     * string.
     */
    public static  String hmacSHA1Base64(String key,String value){
        try {
            byte[] keyBytes = key.getBytes("UTF-8");
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(value.getBytes("UTF-8"));
            return Base64.encodeToString(rawHmac,Base64.NO_CLOSE).replaceAll("\r|\n","");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * MD5加密
     */
    public static String md5Decode32(String source) {
        byte[] bytes = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] utf8Bytes = source.getBytes("UTF-8");
            bytes = md.digest(utf8Bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
        // Bytes below 0x10 get a leading zero because toHexString drops it: 0x0a becomes "0a",
        // which keeps the result at 32 lowercase hex characters.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            if ((b & 0xff) < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString((b & 0xFF)));
        }
        return sb.toString();
    }

    /**
     * MD5 16为加密，其实就是32位加密的substring（8，24）
     */
    public String md5Decode16(String source){
        // An instance method, unlike the rest, so it needs an EncryptUtils object.
        String md5_32 = md5Decode32(source);
        return md5_32.substring(8,24);

    }

    /**
     * 字符串转为字节数组后用Base64加密
     */
    public static String encodeToString(String param){
        // Unlike the other helpers it keeps the line breaks Base64.DEFAULT adds. It returns an
        // empty string only if UTF-8 is unavailable.
        String result = "";
        try {
            result = Base64.encodeToString(param.getBytes("UTF-8"),Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 解密 base64
     */
    public static String decodeToString(String key){
        // The decoded bytes become a String in the platform default charset. Malformed Base64
        // makes Base64.decode throw IllegalArgumentException, which is not caught here.
        String result = "";
        try {
            result = new String(Base64.decode(key.getBytes("UTF-8"),Base64.DEFAULT));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * HmacSHA1
     */
    public static String hmacSha1(String encryptText,String encryptKey){
        // The first argument, encryptText, is used as the HMAC key and encryptKey as the message.
        // The result keeps its line breaks and is empty on any error.
        String result = "";
        try {
            byte[] keyBytes = encryptText.getBytes("UTF-8");
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(encryptKey.getBytes("UTF-8"));
            result = Base64.encodeToString(rawHmac,Base64.DEFAULT);
        } catch (Exception e) {
        }
        return result;
    }
}
