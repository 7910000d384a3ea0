package com.github.welrarex.wechat.param;

/**
 * 微信小程序登录参数
 */
public class WechatMPLoginParam {

    // wx.login 的 code
    private String authCode;

    // getPhoneNumber 的 code
    private String code;

    private String encryptedData;

    private String iv;

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }
}
