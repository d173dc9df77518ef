// Replacement of enterprise WeChat's callback crypto, which no registry serves, written from the
// protocol: the signature is the SHA-1 hex of the sorted, joined token, timestamp, nonce and
// echostr; echostr is Base64 of AES-256-CBC (key: Base64 of encodingAesKey + "=", IV: its first 16
// bytes, PKCS#7 padding to 32-byte blocks) over 16 random bytes, a 4-byte big-endian length, the
// message and the receive id.
package com.qq.weixin.mp.aes;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

public class WXBizMsgCrypt {
    private static final int BLOCK_SIZE = 32;
    private final String token;
    private final byte[] aesKey;
    private final String receiveId;

    public WXBizMsgCrypt(String token, String encodingAesKey, String receiveId) {
        this.token = token;
        this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        if (aesKey.length != 32) {
            throw new IllegalArgumentException("encodingAesKey非法");
        }
        this.receiveId = receiveId;
    }

    public String VerifyURL(String msgSignature, String timeStamp, String nonce, String echoStr) throws Exception {
        String[] parts = {token, timeStamp, nonce, echoStr};
        Arrays.sort(parts);
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            joined.append(part);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(joined.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        if (!hex.toString().equalsIgnoreCase(msgSignature)) {
            throw new SecurityException("签名验证错误");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(Arrays.copyOf(aesKey, 16)));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(echoStr));
        int pad = plain[plain.length - 1] & 0xff;
        if (pad < 1 || pad > BLOCK_SIZE || pad > plain.length) {
            throw new IllegalArgumentException("解密后得到的buffer非法");
        }
        byte[] content = Arrays.copyOf(plain, plain.length - pad);
        int length = ByteBuffer.wrap(content, 16, 4).getInt();
        if (length < 0 || 20 + length > content.length) {
            throw new IllegalArgumentException("解密后得到的buffer非法");
        }
        String message = new String(content, 20, length, StandardCharsets.UTF_8);
        String fromId = new String(content, 20 + length, content.length - 20 - length, StandardCharsets.UTF_8);
        if (!fromId.equals(receiveId)) {
            throw new SecurityException("receiveId校验错误");
        }
        return message;
    }
}
