/*
 * Serves the WeChat mini-program operations by handing each call to the injected WechatService
 * together with one shared appId/appSecret pair. Spring calls afterPropertiesSet once the two
 * property fields are injected, and that method builds the pair and logs a startup alert. Each
 * public method first calls errorLog and then delegates. The methods rely on afterPropertiesSet
 * having run first, because until then the pair is null.
 */
package com.github.welrarex.wechat.impl;

import com.github.welrarex.sword.core.Entry;
import com.github.welrarex.sword.core.Numbers;
import com.github.welrarex.toolbox.cache.redis.RedisStore;
import com.github.welrarex.wechat.WechatManager;
import com.github.welrarex.wechat.model.MpUserInfo;
import com.github.welrarex.wechat.param.WechatMPLoginParam;
import com.github.welrarex.wechat.utils.WechatLogger;
import com.google.common.collect.Lists;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
public class WechatManagerImpl implements WechatManager, InitializingBean {

    @Value("${wechat.mini-app.default.appId:}")
    private @Nullable String appId;

    @Value("${wechat.mini-app.default.appSecret:}")
    private @Nullable String appSecret;

    @Autowired
    private WechatService wechatService;

    /**
     * Static, so every instance of this class reads the same pair, and the last afterPropertiesSet
     * to run sets it.
     */
    private static Entry<String, String> ak;

    /**
     * A single list element that holds both property keys, passed to alertLog next to their
     * values.
     */
    static final Object[] PARAMS = {
            Lists.newArrayList("wechat.mini-app.default.appId", "wechat.mini-app.default.appSecret")
    };

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after the @Value fields are injected, so the pair holds the resolved configuration
        // values.
        ak = Entry.create(appId, appSecret);
        String format = "Wechat miniApp config required if necessary: {}";
        WechatLogger.alertLog(false, format, new Object[]{appId, appSecret}, PARAMS);
    }

    RedisStore getRedisStore() {
        return RedisStore.defaultPublic();
    }

    /**
     * Sends the same values and keys as the startup check, but with the alert flag set to true.
     */
    void errorLog() {
        String format = "Wechat miniApp config required";
        WechatLogger.alertLog(true, format, new Object[]{appId, appSecret}, PARAMS);
    }

    @Override
    public MpUserInfo getWxmpBaseInfo(WechatMPLoginParam param) {
        errorLog();
        return wechatService.getWxmpBaseInfo(param, ak);
    }

    @Override
    public MpUserInfo getMpUserInfo(WechatMPLoginParam param, boolean isCheckMobile) {
        errorLog();
        return wechatService.getMpUserInfo(param, isCheckMobile, ak);
    }

    @Override
    public String getAccessToken() {
        errorLog();
        return wechatService.getAccessToken(ak);
    }

    @Override
    public String getWxmpUserPhoneNumber(String code) {
        errorLog();
        return wechatService.getWxmpUserPhoneNumber(code, ak);
    }

    @Override
    public String generateWxmpQrcode(Long instanceId, String wxmpPath) {
        errorLog();
        // Turns the numeric instance id into an identity code, then follows the same path as the
        // String overload.
        String identity = Numbers.generateIdCode(instanceId);
        return wechatService.generateWxmpQrcode(identity, wxmpPath, ak);
    }

    @Override
    public String generateWxmpQrcode(String code, String wxmpPath) {
        errorLog();
        return wechatService.generateWxmpQrcode(code, wxmpPath, ak);
    }

}
