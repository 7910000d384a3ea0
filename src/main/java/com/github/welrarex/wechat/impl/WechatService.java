/*
 * Calls WeChat mini-program endpoints to turn a login code and an encrypted client payload into an
 * MpUserInfo, and to fetch an access token, a user's phone number and a mini-program code. Every
 * public method takes an Entry whose key is the app id and whose value is the secret, and the key
 * alone also scopes the Redis keys. Both login methods follow the same path: they exchange the
 * auth code for a WxToken holding openid, unionid and session key, decrypt the client data with
 * that session key, then fill missing ids from the token. The phone-number and code-image calls go
 * through getAccessToken first, which serves a cached token or fetches and caches a fresh one.
 */
package com.github.welrarex.wechat.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.core.Entry;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.cache.redis.RedisKeys;
import com.github.welrarex.toolbox.cache.redis.RedisStore;
import com.github.welrarex.toolbox.model.HttpInvokeResult;
import com.github.welrarex.wechat.model.MpUserInfo;
import com.github.welrarex.wechat.model.WxAccessToken;
import com.github.welrarex.wechat.model.WxToken;
import com.github.welrarex.wechat.param.WechatMPLoginParam;
import com.github.welrarex.wechat.utils.HttpUtils;
import com.github.welrarex.wechat.utils.wx.WxAESUtils;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class WechatService {

    private final static Logger log = LoggerFactory.getLogger(WechatService.class);

    // 微信公众号 ACCESS TOKEN
    // 替换地址参数中的APPID,SECRET
    @Value(value = "${wechat.mini-app.access.getAccessTokenUrl:https://api.weixin.qq.com/cgi-bin/token?appid={APPID}&secret={SECRET}&grant_type=client_credential}")
    private String wxMpAccessTokenUrl;
    // 授权验证微信手机号码
    @Value(value = "${wechat.mini-app.access.getUserPhoneNumberUrl:https://api.weixin.qq.com/wxa/business/getuserphonenumber}")
    private String getUserPhoneNumberUrl;
    // 微信小程序二维码
    @Value(value = "${wechat.mini-app.access.generateWxmpQrcodeUrl:https://api.weixin.qq.com/wxa/getwxacodeunlimit}")
    private String generateWxmpQrcodeUrl;
    //  获取授权code与登录校验
    @Value(value = "${wechat.mini-app.login.getSessionKeyUrl:https://api.weixin.qq.com/sns/jscode2session?appid={APPID}&secret={SECRET}&js_code={CODE}&grant_type=authorization_code}")
    private String wxMpSessionKeyUrl;

    /**
     * Used for the GET calls to the session and token URLs, where the {APPID}, {SECRET} and {CODE}
     * placeholders are expanded from a map; the phone-number POST goes through ToolBox.Web
     * instead.
     */
    @Autowired
    private RestTemplate restTemplate;

    RedisStore getRedisStore() {
        return RedisStore.defaultPublic();
    }

    /**
     * Login that insists on a phone number: the encrypted payload is optional and decryption
     * errors are only logged, and when no number comes from it the separate phone code is
     * redeemed; the method fails if neither source yields one.
     */
    public MpUserInfo getWxmpBaseInfo(WechatMPLoginParam param, Entry<String, String> entry) {
        Map<String, String> paramMap = ToolBox.Maps.createStringMap("APPID", entry.getKey(), "SECRET", entry.getValue(), "CODE", param.getAuthCode());
        // https://api.weixin.qq.com/sns/jscode2session?appid={APPID}&secret={SECRET}&js_code={CODE}&grant_type=authorization_code
        String mpTokenStr = restTemplate.getForObject(wxMpSessionKeyUrl, String.class, paramMap);
        // A blank response body gives a null token, which falls into the error branch below.
        WxToken wxToken = ToolBox.Strings.isNotBlank(mpTokenStr) ? JSON.parseObject(mpTokenStr, WxToken.class) : null;
        if (null != wxToken && !ToolBox.Strings.isBlank(wxToken.getOpenid())) {
            log.info("requestParam={}, openId={}", JSON.toJSONString(param), wxToken.getOpenid());
            // PhoneNumber不允许为空
            MpUserInfo mpUserInfo = new MpUserInfo(wxToken.getOpenid());
            // Decryption is attempted only when both encryptedData and iv are present; otherwise
            // mpUserInfo carries just the openid.
            if (ToolBox.Strings.areNotBlank(param.getEncryptedData(), param.getIv())) {
                // The catch takes Throwable, so the BizException thrown here for empty plaintext
                // is also only logged as a warning, and the method goes on with the openid-only
                // object.
                try {
                    // 解析加密数据
                    String userInfoStr = WxAESUtils.decrypt(entry.getKey(), param.getEncryptedData(), wxToken.getSessionKey(), param.getIv());
                    log.info("openId={}, userInfoStr={}", wxToken.getOpenid(), userInfoStr);
                    if (!ToolBox.Strings.isBlank(userInfoStr)) {
                        // The decrypted JSON replaces the openid-only object; the union id and
                        // openid from the session response fill only the fields that the payload
                        // left blank.
                        mpUserInfo = JSON.parseObject(userInfoStr, MpUserInfo.class);
                        if (ToolBox.Strings.isBlank(mpUserInfo.getUnionId())) {
                            mpUserInfo.setUnionId(wxToken.getUnionid());
                        }
                        if (ToolBox.Strings.isBlank(mpUserInfo.getOpenId())) {
                            mpUserInfo.setOpenId(wxToken.getOpenid());
                        }
                    } else {
                        throw new BizException("用户授权的数据解密无内容！authCode=" + param.getAuthCode());
                    }
                } catch (Throwable e) {
                    // ignore
                    log.warn("解密微信用户信息异常: {}", e.getMessage());
                }
            }
            // A phone number from decryption wins; the phone code is redeemed only when that
            // number is missing.
            if (ToolBox.Strings.isNotBlank(param.getCode()) && ToolBox.Strings.isBlank(mpUserInfo.getPhoneNumber())) {
                String phoneNumber = getWxmpUserPhoneNumber(param.getCode(), entry);
                mpUserInfo.setPhoneNumber(phoneNumber);
            }
            BizObjects.requireNotEmpty(mpUserInfo.getPhoneNumber(), "解密微信用户信息异常！");
            return mpUserInfo;
        } else {
            log.info("【微信小程序】获取SessionKey失败！authCode={}", param.getAuthCode());
            log.info("参数param={}", param.toString());
            // 出错时返回内容中包含errcode字段
            JSONObject jsonObject = JSON.parseObject(mpTokenStr);
            // An errcode of 40029 or 40163 is mapped to the expired-code or used-code message; a
            // blank body or any other errcode ends in the generic failure.
            if (null != jsonObject && jsonObject.containsKey("errcode")) {
                if (jsonObject.getInteger("errcode") == 40029) {
                    throw new BizException("授权码已失效，请重新授权！");
                } else if (jsonObject.getInteger("errcode") == 40163) {
                    throw new BizException("授权码已使用，请重新授权！");
                }
            }
            throw new BizException("获取SessionKey失败！authCode=" + param.getAuthCode());
        }
    }

    /**
     * 微信小程序：获取用户信息
     */
    public MpUserInfo getMpUserInfo(WechatMPLoginParam param, boolean isCheckMobile, Entry<String, String> entry) {
        // Unlike getWxmpBaseInfo, this path needs encryptedData and iv on a cache miss, and it
        // caches the decrypted profile per app id and openid.
        Map<String, String> paramMap = ToolBox.Maps.createStringMap("APPID", entry.getKey(), "SECRET", entry.getValue(), "CODE", param.getAuthCode());
        // https://api.weixin.qq.com/sns/jscode2session?appid={APPID}&secret={SECRET}&js_code={CODE}&grant_type=authorization_code
        String mpTokenStr = restTemplate.getForObject(wxMpSessionKeyUrl, String.class, paramMap);
        WxToken wxToken = ToolBox.Strings.isNotBlank(mpTokenStr) ? JSON.parseObject(mpTokenStr, WxToken.class) : null;
        if (null != wxToken && !ToolBox.Strings.isBlank(wxToken.getOpenid())) {
            log.info("openId={}", wxToken.getOpenid());
            try {
                // 解析加密数据
                String cacheKey = this.getWxmpUserInfoKey(entry.getKey(), wxToken.getOpenid());
                // The cache is read before the payload is looked at, so a hit with isCheckMobile
                // true returns the cached profile without any decryption.
                String userInfoStr = this.getRedisStore().get(cacheKey);
                if (ToolBox.Strings.isBlank(userInfoStr)) {
                    // 缓存中无用户信息时解密，并写入缓存
                    userInfoStr = WxAESUtils.decrypt(entry.getKey(), param.getEncryptedData(), wxToken.getSessionKey(), param.getIv());
                    log.info("openId={}, userInfoStr={}", wxToken.getOpenid(), userInfoStr);
                    if (!ToolBox.Strings.isBlank(userInfoStr)) {
                        MpUserInfo mpUserInfo = JSON.parseObject(userInfoStr, MpUserInfo.class);
                        if (ToolBox.Strings.isBlank(mpUserInfo.getUnionId())) {
                            mpUserInfo.setUnionId(wxToken.getUnionid());
                        }
                        if (ToolBox.Strings.isBlank(mpUserInfo.getOpenId())) {
                            mpUserInfo.setOpenId(wxToken.getOpenid());
                        }
                        // The profile is cached before the phone check below, so a first login
                        // without a phone number still leaves an entry. The next call with
                        // isCheckMobile false then takes the cached branch and decrypts again to
                        // fill the number.
                        this.getRedisStore().set(cacheKey, JSON.toJSONString(mpUserInfo));

                        // With isCheckMobile false, a profile that lacks a phone number is
                        // rejected after it has been cached.
                        if (!isCheckMobile && ToolBox.Strings.isBlank(mpUserInfo.getPhoneNumber())) {
                            // 首次微信登录，须授权手机号
                            throw new BizException("首次登录请授权微信手机号！");
                        }

                        return mpUserInfo;
                    } else {
                        throw new BizException("用户授权的数据解密无内容！authCode=" + param.getAuthCode());
                    }
                } else {
                    MpUserInfo mpUser = JSON.parseObject(userInfoStr, MpUserInfo.class);
                    // With isCheckMobile false the payload is decrypted even on a hit. Only blank
                    // phone, union id and openid fields are filled, so cached values are never
                    // overwritten, and the result is written back. A blank plaintext leaves the
                    // cached profile unchanged.
                    if (!isCheckMobile) {
                        // 不检测手机号时，解密数据以补全缓存中的用户信息
                        String userinfo = WxAESUtils.decrypt(entry.getKey(), param.getEncryptedData(), wxToken.getSessionKey(), param.getIv());
                        if (ToolBox.Strings.isNotBlank(userinfo)) {
                            MpUserInfo userEncryptedData = JSON.parseObject(userinfo, MpUserInfo.class);
                            // 缓存中更新手机号
                            if (ToolBox.Strings.isBlank(mpUser.getPhoneNumber())) {
                                mpUser.setPhoneNumber(userEncryptedData.getPhoneNumber());
                            }

                            if (ToolBox.Strings.isBlank(mpUser.getUnionId())) {
                                mpUser.setUnionId(wxToken.getUnionid());
                            }
                            if (ToolBox.Strings.isBlank(mpUser.getOpenId())) {
                                mpUser.setOpenId(wxToken.getOpenid());
                            }
                            this.getRedisStore().set(cacheKey, JSON.toJSONString(mpUser));
                        }
                    }
                    return mpUser;
                }
            } catch (BizException e) {
                // BizExceptions pass through with their own messages; any other failure, such as a
                // decryption or JSON error, is logged and wrapped.
                throw e;
            } catch (Throwable e) {
                log.error("getMpUserInfo: ", e);
                throw new BizException("解密微信用户信息异常：", e);
            }
        } else {
            log.info("【微信小程序】获取SessionKey失败！authCode={}", param.getAuthCode());
            log.info("参数param={}", param.toString());
            // 出错时返回内容中包含errcode字段
            JSONObject jsonObject = JSON.parseObject(mpTokenStr);
            if (null != jsonObject && jsonObject.containsKey("errcode")) {
                if (jsonObject.getInteger("errcode") == 40029) {
                    throw new BizException("授权码已失效，请重新授权！");
                } else if (jsonObject.getInteger("errcode") == 40163) {
                    throw new BizException("授权码已使用，请重新授权！");
                }
            }
            throw new BizException("获取SessionKey失败！authCode=" + param.getAuthCode());
        }
    }

    /**
     * 获取微信公众号 access_token
     */
    public String getAccessToken(Entry<String, String> entry) {
        // A Redis read failure is logged and treated as a miss, so WeChat is called directly.
        String accessKey = this.getAccessTokenKey(entry.getKey());
        try {
            String accessToken = this.getRedisStore().get(accessKey);
            if (ToolBox.Strings.isNotBlank(accessToken)) {
                return accessToken;
            }
        } catch (Throwable e) {
            // ignore
            log.error("getAccessToken => redis", e);
        }
        // redis中无缓存
        Map<String, String> paramMap = ToolBox.Maps.newHashMap();
        paramMap.put("APPID", entry.getKey());
        paramMap.put("SECRET", entry.getValue());

        String accessTokenString = restTemplate.getForObject(wxMpAccessTokenUrl, String.class, paramMap);
        WxAccessToken wxAccessToken = ToolBox.Strings.isNotBlank(accessTokenString) ? JSON.parseObject(accessTokenString, WxAccessToken.class) : null;
        // Success needs a non-blank token and an errcode that is either absent or 0; anything else
        // is logged with errcode and errmsg and raised as a BizException.
        if (null != wxAccessToken && !ToolBox.Strings.isBlank(wxAccessToken.getAccess_token())
                && (null == wxAccessToken.getErrcode() || Objects.equals(0, wxAccessToken.getErrcode()))) {
            log.info("wxAccessToken obtained, expires_in={}", wxAccessToken.getExpires_in());
            String result = wxAccessToken.getAccess_token();
            // The token is cached for expires_in minus 60 seconds, so 7200 gives 7140 and the
            // cache drops it before the token itself expires. A failed write is ignored and the
            // token is still returned.
            try {
                // 缓存时间比有效期提前60秒过期
                this.getRedisStore().set(accessKey, result, wxAccessToken.getExpires_in() - 60);
            } catch (Throwable e) {
                // ignore
            }
            return result;
        } else {
            log.error("【微信小程序】获取accessToken失败,errcode =【{}】,errmsg = 【{}】",
                    null == wxAccessToken ? null : wxAccessToken.getErrcode(),
                    null == wxAccessToken ? null : wxAccessToken.getErrmsg());
            throw new BizException("【微信小程序】获取accessToken失败");
        }
    }

    /**
     * 获取手机号，取返回值中的 phone_info/purePhoneNumber
     */
    public String getWxmpUserPhoneNumber(String code, Entry<String, String> entry) {
        // getAccessToken sits outside the try, so its BizException reaches the caller; only
        // failures of the POST itself, a blank token or a non-OK status yield null.
        String accessToken = getAccessToken(entry);
        if (ToolBox.Strings.isNotBlank(accessToken)) {
            try {
                // The token is added as the access_token query parameter, while the phone code
                // goes in the JSON body under the key code.
                String url = ToolBox.Strings.format(getUserPhoneNumberUrl + "?access_token={}", accessToken);
                String payload = JSON.toJSONString(ToolBox.Maps.createStringMap("code", code));
                HttpInvokeResult httpResult = ToolBox.Web.postJson(url, payload, null);
                if (null != httpResult && httpResult.isHttpOK()) {
                    // The number is read from the response path phone_info/purePhoneNumber; when
                    // that path is absent the result depends on ToolBox.JSONS.
                    return ToolBox.JSONS.parseJSONPath(httpResult.getResponseText(), "phone_info/purePhoneNumber", String.class);
                }
            } catch (Exception e) {
                // ignore
                log.error("getWxmpUserPhoneNumber => postJson ", e);
                return null;
            }
        }
        return null;
    }

    /**
     * 生成  微信小程序码
     */
    public String generateWxmpQrcode(String code, String wxmpPath, Entry<String, String> entry) {
        // getAccessToken may throw before any request is made. The scene prefixes the code with
        // a=, so code 42 becomes a=42, and check_path is sent as false.
        Map<String, String> params = ToolBox.Maps.createStringMap("access_token", getAccessToken(entry));
        Map<String, Object> bodyMap = ToolBox.Maps.createMap("page", wxmpPath,
                "scene", ToolBox.Strings.concat("a=", code), "check_path", false);
        // The access token travels in params, apart from the JSON body; the returned string is
        // whatever HttpUtils.postAsBase64 produces.
        return HttpUtils.postAsBase64(generateWxmpQrcodeUrl, JSON.toJSONString(bodyMap), params);
    }

    /**
     * Holds one cached token per app id, under a key built by RedisKeys from wxmp and
     * access_token.
     */
    String getAccessTokenKey(String appId) {
        return RedisKeys.custom("wxmp").dir("access_token").end(appId).build();
    }

    /**
     * 缓存小程序用户信息
     */
    String getWxmpUserInfoKey(String appId, String openId) {
        // Profiles are keyed by both app id and openid, so the same openid under two apps gets
        // separate entries.
        return RedisKeys.custom("wxmp").dir("user").dir(appId).end("openid_" + openId).build();
    }

}
