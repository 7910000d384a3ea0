package com.github.welrarex.wechat.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * jscode2session 与 sns/oauth2/access_token 的返回
 */
public class WxToken {

    private String openid;

    @JSONField(name = "session_key")
    private String sessionKey;

    private String unionid;

    private String access_token;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }
}
