package com.github.welrarex.wechat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.core.Entry;
import com.github.welrarex.sword.core.Numbers;
import com.github.welrarex.wechat.impl.WechatMobileAppManager;
import com.github.welrarex.wechat.impl.WechatService;
import com.github.welrarex.wechat.model.MpUserInfo;
import com.github.welrarex.wechat.param.WechatMPLoginParam;
import com.github.welrarex.wechat.utils.HttpUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.context.ConfigurableApplicationContext;

import redis.clients.jedis.Jedis;

class WechatManagerTest extends WechatTestSupport {

    static final String APP_ID = "wx-test-mini";

    @Autowired
    WechatManager wechatManager;

    @Autowired
    WechatService wechatService;

    @Autowired
    WechatMobileAppManager wechatMobileAppManager;

    @Test
    void startsFromItsRegistrationAndWarnsWhereAnAppPairIsMissing(CapturedOutput output) throws Exception {
        // an application without the tests' settings, but for the token URL
        try (ConfigurableApplicationContext bare = new SpringApplicationBuilder(Application.class).run("--spring.config.name=none",
                "--wechat.mini-app.access.getAccessTokenUrl=" + WECHAT_API + "/cgi-bin/token?appid={APPID}&secret={SECRET}")) {
            assertTrue(logged(output, "WARN", "Wechat miniApp config required if necessary"));
            assertTrue(logged(output, "WARN", "Wechat mobileApp config required if necessary"));
            assertThrows(BizException.class, () -> bare.getBean(WechatManager.class).getAccessToken());
            assertTrue(logged(output, "ERROR", "Wechat miniApp config required"));
        } finally {
            // the app pairs are static: the bare start replaced them
            ((InitializingBean) wechatManager).afterPropertiesSet();
            wechatMobileAppManager.afterPropertiesSet();
        }
    }

    @Test
    void keepsTheAccessTokenInRedisForItsLifetimeLessAMinute() {
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            String key = "wxmp:access_token:" + APP_ID;
            jedis.del(key);
            String token = wechatManager.getAccessToken();
            assertEquals(token, jedis.get(key));
            long ttl = jedis.ttl(key);
            assertTrue(ttl > 7080 && ttl <= 7140, "ttl " + ttl);
            // the stand-in issues a new token at each request, so the same one again came from Redis
            assertEquals(token, wechatManager.getAccessToken());
        }
    }

    @Test
    void throwsWhereWechatAnswersTheTokenRequestWithAnErrcode() {
        assertEquals("【微信小程序】获取accessToken失败", messageOf(() -> wechatService.getAccessToken(Entry.create("wx-unknown", "secret"))));
    }

    @Test
    void getsThePhoneNumberOfAPhoneCode() {
        assertTrue(wechatManager.getWxmpUserPhoneNumber("phone-code-1").matches("13\\d{9}"));
    }

    @Test
    void generatesTheQrcodeImageForTheSceneOfACodeOrOfAnInstanceId(CapturedOutput output) {
        for (String image : List.of(wechatManager.generateWxmpQrcode("c0de", "pages/index/index"),
                wechatManager.generateWxmpQrcode(1234567890123L, "pages/index/index"))) {
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Base64.getDecoder().decode(image), 4));
        }
        assertTrue(output.getOut().contains("page=pages/index/index scene=a=c0de\n"));
        assertTrue(output.getOut().contains("scene=a=" + Numbers.generateIdCode(1234567890123L) + "\n"));
    }

    @Test
    void theMakersTryPostsToTheQrcodeEndpointAndPrintsTheAnswerAsBase64(CapturedOutput output) {
        System.setProperty("wechat.mini-app.access.generateWxmpQrcodeUrl", WECHAT_API + "/wxa/getwxacodeunlimit");
        try {
            HttpUtils.main(new String[0]);
        } finally {
            System.clearProperty("wechat.mini-app.access.generateWxmpQrcodeUrl");
        }
        assertTrue(output.getOut().contains("page=pages/tabber/index/index scene=a=1_"));
        String[] lines = output.getOut().split("\\R");
        // its access token is a placeholder, which WeChat refuses
        String answer = new String(Base64.getDecoder().decode(lines[lines.length - 1]), StandardCharsets.UTF_8);
        assertTrue(answer.contains("\"errcode\":40001"), answer);
    }

    @Test
    void logsInWithTheDecryptedDataAndTheOpenidOfTheSession() throws Exception {
        MpUserInfo user = wechatManager.getWxmpBaseInfo(login(newUser(), userData(APP_ID, "13800000001")));
        assertEquals("13800000001", user.getPhoneNumber());
        assertTrue(user.getOpenId().startsWith("o") && user.getUnionId().startsWith("u"));
    }

    @Test
    void fillsThePhoneNumberThroughThePhoneCodeWhereTheDataHasNone() throws Exception {
        WechatMPLoginParam param = login(newUser(), userData(APP_ID, null));
        param.setCode("phone-code-2");
        assertEquals(wechatManager.getWxmpUserPhoneNumber("phone-code-2"), wechatManager.getWxmpBaseInfo(param).getPhoneNumber());
    }

    @Test
    void refusesALoginWithoutAPhoneNumberOrWithDataMadeForAnotherApp() throws Exception {
        for (WechatMPLoginParam param : List.of(login(newUser(), userData(APP_ID, null)), login(newUser(), userData("wx-test-other", "13800000002")))) {
            assertEquals("解密微信用户信息异常！", messageOf(() -> wechatManager.getWxmpBaseInfo(param)));
        }
    }

    @Test
    void tellsAnInvalidLoginCodeAndAUsedOneApart() throws Exception {
        List<Function<WechatMPLoginParam, MpUserInfo>> logins = List.of(wechatManager::getWxmpBaseInfo, param -> wechatManager.getMpUserInfo(param, true));
        for (Function<WechatMPLoginParam, MpUserInfo> login : logins) {
            WechatMPLoginParam param = login(newUser(), userData(APP_ID, "13800000003"));
            login.apply(param);
            assertEquals("授权码已使用，请重新授权！", messageOf(() -> login.apply(param)));
            param.setAuthCode(".no-user");
            assertEquals("授权码已失效，请重新授权！", messageOf(() -> login.apply(param)));
        }
    }

    @Test
    void keepsTheFullUserInRedisByAppIdAndOpenid() throws Exception {
        MpUserInfo user = wechatManager.getMpUserInfo(login(newUser(), userData(APP_ID, "13800000004")), false);
        assertEquals("13800000004", user.getPhoneNumber());
        assertEquals(user.getUnionId(), keptUser(user.getOpenId()).getUnionId());
    }

    @Test
    void refusesAFirstLoginWithoutAPhoneAndFillsTheKeptUserAtTheNext() throws Exception {
        String user = newUser();
        WechatMPLoginParam first = login(user + ".1", userData(APP_ID, null));
        assertEquals("首次登录请授权微信手机号！", messageOf(() -> wechatManager.getMpUserInfo(first, false)));
        MpUserInfo next = wechatManager.getMpUserInfo(login(user + ".2", userData(APP_ID, "13800000005")), false);
        assertEquals("13800000005", next.getPhoneNumber());
        assertEquals("13800000005", keptUser(next.getOpenId()).getPhoneNumber());
    }

    static boolean logged(CapturedOutput output, String level, String message) {
        return output.getOut().lines().anyMatch(line -> line.contains(level) && line.contains(message));
    }

    static MpUserInfo keptUser(String openId) {
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            return JSON.parseObject(jedis.get("wxmp:user:" + APP_ID + ":openid_" + openId), MpUserInfo.class);
        }
    }

    static String userData(String appId, String phoneNumber) {
        Map<String, Object> data = new HashMap<>(Map.of("nickName", "test", "watermark", Map.of("appid", appId, "timestamp", 1)));
        if (null != phoneNumber) {
            data.put("phoneNumber", phoneNumber);
        }
        return JSON.toJSONString(data);
    }

    /**
     * The login of a mini-program user: the data encrypted as the WeChat client does, with the
     * session key the stand-in gives for the code (the MD5 of the code).
     */
    static WechatMPLoginParam login(String authCode, String data) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] sessionKey = MessageDigest.getInstance("MD5").digest(authCode.getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(iv));
        WechatMPLoginParam param = new WechatMPLoginParam();
        param.setAuthCode(authCode);
        param.setEncryptedData(Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8))));
        param.setIv(Base64.getEncoder().encodeToString(iv));
        return param;
    }
}
