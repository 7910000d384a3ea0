package com.github.welrarex.wechat.model;

/**
 * 小程序用户信息
 */
public class MpUserInfo {

    private String openId;

    private String unionId;

    private String phoneNumber;

    public MpUserInfo() {
    }

    public MpUserInfo(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
