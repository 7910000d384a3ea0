/*
 * Talks to the WeChat mobile-app OAuth endpoints over HTTP, using the injected RestTemplate and
 * fastjson. getWxToken exchanges an authorization code for a token object, and getWxUserinfo
 * fetches a profile from an access token and an openid. Both URLs are property templates whose
 * named placeholders are filled from a map. The one-argument getWxToken uses the static
 * appId/appSecret pair built in afterPropertiesSet, and the overload lets a caller pass another
 * pair. Both calls report failure as BizException and never return null.
 */
package com.github.welrarex.wechat.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.core.Entry;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.wechat.model.WxToken;
import com.github.welrarex.wechat.model.WxUserinfo;
import com.github.welrarex.wechat.utils.WechatLogger;
import com.google.common.collect.Lists;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 微信手机端应用开发
 */
@Component
public class WechatMobileAppManager implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(WechatMobileAppManager.class);

    @Value("${wechat.mobile-app.default.appId:}")
    private String appId;

    @Value("${wechat.mobile-app.default.appSecret:}")
    private String appSecret;

    /**
     * RestTemplate fills {APPID}, {SECRET} and {CODE} from the map keys built in getWxToken, so a
     * placeholder and its key must be renamed together.
     */
    @Value("${wechat.mobile-app.access.getAccessTokenUrl:https://api.weixin.qq.com/sns/oauth2/access_token?appid={APPID}&secret={SECRET}&code={CODE}&grant_type=authorization_code}")
    private String getAccessTokenUrl;

    @Value("${wechat.mobile-app.access.getUserinfoUrl:https://api.weixin.qq.com/sns/userinfo?access_token={ACCESS_TOKEN}&openid={OPENID}}")
    private String getUserinfoUrl;

    @Autowired
    private RestTemplate restTemplate;

    private static Entry<String, String> ak;

    static final Object[] PARAMS = {
            Lists.newArrayList("wechat.mobile-app.default.appId", "wechat.mobile-app.default.appSecret")
    };

    @Override
    public void afterPropertiesSet() throws Exception {
        ak = Entry.create(appId, appSecret);
        String format = "Wechat mobileApp config required if necessary: {}";
        WechatLogger.alertLog(false, format, new Object[]{appId, appSecret}, PARAMS);
    }

    /**
     * 获取微信 accessToken 和 openid
     *
     * @param code
     * @return
     */
    public WxToken getWxToken(String code) {
        return getWxToken(code, ak);
    }

    /**
     * Throws before any request if the code is empty. The pair's key is used as the app id and its
     * value as the secret.
     */
    public WxToken getWxToken(String code, Entry<String, String> ak) {
        ToolBox.Objects.requireNotEmpty(code, "微信请求code不能为空！");
        Map<String, String> paramMap = ToolBox.Maps.createStringMap("APPID", ak.getKey(), "SECRET", ak.getValue(), "CODE", code);
        WxToken wxToken = null;
        String tokenStr = null;
        try {
            tokenStr = restTemplate.getForObject(this.getAccessTokenUrl, String.class, paramMap);
            // the response carries access and refresh tokens, so it is not logged
            log.info("Wechat mobileApp getWxToken: code={}", code);
            // A blank body leaves wxToken null, which then takes the failure branch below.
            wxToken = ToolBox.Strings.isNotBlank(tokenStr) ? JSON.parseObject(tokenStr, WxToken.class) : null;
        } catch (Exception e) {
            // Request and parse errors are logged and swallowed, so control still reaches the
            // check below, and tokenStr may still hold the body.
            log.error(e.getMessage(), e);
        }
        // A token only counts as valid with a non-blank openid. An error body parsed into WxToken
        // has none, so it fails here.
        if (null != wxToken && !ToolBox.Strings.isBlank(wxToken.getOpenid())) {
            return wxToken;
        } else {
            log.error("Wechat mobileApp 获取AccessToken失败！code={}", code);
            if (ToolBox.Strings.isNotBlank(tokenStr)) {
                JSONObject jsonObject = null;
                try {
                    // The body is parsed again as a generic object only to read errcode. If this
                    // parse fails, the method ends in the generic exception.
                    jsonObject = JSON.parseObject(tokenStr);
                } catch (Exception e) {
                }
                if (null != jsonObject && jsonObject.containsKey("errcode")) {
                    // For example, a body with errcode 40029 throws the invalid-code message and
                    // 40163 throws the already-used message. Any other errcode, or no errcode,
                    // falls through to the generic failure.
                    if (jsonObject.getInteger("errcode") == 40029) {
                        throw new BizException("授权码无效，请重新授权！");
                    } else if (jsonObject.getInteger("errcode") == 40163) {
                        throw new BizException("授权码已使用，请重新授权！");
                    }
                }
            }
            throw new BizException("获取AccessToken失败！code=" + code);
        }
    }


    /**
     * Both arguments must be non-empty. As with the token call, network and parse errors are only
     * logged, and the openid check decides success.
     */
    public WxUserinfo getWxUserinfo(String accessToken, String openId) {
        ToolBox.Objects.requireNotEmpty(accessToken, "微信请求accessToken不能为空！");
        ToolBox.Objects.requireNotEmpty(openId, "微信请求openId不能为空！");
        Map<String, String> paramMap = ToolBox.Maps.createStringMap("ACCESS_TOKEN", accessToken, "OPENID", openId);
        WxUserinfo userinfo = null;
        String userStr = null;
        try {
            userStr = restTemplate.getForObject(getUserinfoUrl, String.class, paramMap);
            log.info("Wechat mobileApp getWxUserinfo: openId={}, userStr={}", openId, userStr);
            userinfo = ToolBox.Strings.isNotBlank(userStr) ? JSON.parseObject(userStr, WxUserinfo.class) : null;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // WeChat answers an error with an errcode and no openid, so a userinfo without an openid
        // counts as a failure too.
        if (null == userinfo || ToolBox.Strings.isBlank(userinfo.getOpenid())) {
            if (ToolBox.Strings.isNotBlank(userStr)) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = JSON.parseObject(userStr);
                } catch (Exception e) {
                }
                // Only errcode 40003 gets its own message, the openId parameter error. Every other
                // failure, including an unreadable body, ends in the generic user failure below.
                if (null != jsonObject && jsonObject.containsKey("errcode") && jsonObject.getInteger("errcode") == 40003) {
                    throw new BizException("微信openId参数错误！");
                }
            }
            throw new BizException("获取微信用户失败！");
        }
        return userinfo;
    }

}
