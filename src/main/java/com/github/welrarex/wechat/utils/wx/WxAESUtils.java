package com.github.welrarex.wechat.utils.wx;

import com.github.welrarex.sword.BizException;
import com.github.welrarex.toolbox.ToolBox;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 小程序 encryptedData 解密
 */
public class WxAESUtils {

    /**
     * encryptedData, sessionKey and iv are Base64; the data is AES-128-CBC with PKCS#7 padding
     * (PKCS5Padding in the JDK), UTF-8 JSON once decrypted. Data whose watermark.appid is not
     * appId is refused.
     */
    public static String decrypt(String appId, String encryptedData, String sessionKey, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(sessionKey), "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(iv)));
        String json = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedData)), StandardCharsets.UTF_8);
        String watermarkAppId = ToolBox.JSONS.parseJSONPath(json, "watermark/appid", String.class);
        if (!Objects.equals(appId, watermarkAppId)) {
            throw new BizException("encryptedData 不属于此小程序！appid=" + watermarkAppId);
        }
        return json;
    }
}
