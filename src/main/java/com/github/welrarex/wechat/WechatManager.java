package com.github.welrarex.wechat;

import com.github.welrarex.wechat.model.MpUserInfo;
import com.github.welrarex.wechat.param.WechatMPLoginParam;

/**
 * 微信模式服务
 */
public interface WechatManager {

    /**
     * 获取小程序用户基本信息
     *
     * @param param
     * @return wxmpBaseInfo
     */
    MpUserInfo getWxmpBaseInfo(WechatMPLoginParam param);

    /**
     * 获取小程序完整用户信息
     *
     * @param param
     * @param isCheckMobile
     * @return
     */
    MpUserInfo getMpUserInfo(WechatMPLoginParam param, boolean isCheckMobile);

    /**
     * 获取全局唯一接口调用凭据AccessToken
     *
     * @return
     */
    String getAccessToken();

    /**
     * 通过getPhoneNumber请求方式获取手机号相关信息
     *
     * @param code
     * @return
     */
    String getWxmpUserPhoneNumber(String code);

    /**
     * 生成小程序码
     *
     * @param instanceId
     * @param wxmpPath
     * @return
     */
    String generateWxmpQrcode(Long instanceId, String wxmpPath);

    /**
     * Same as the Long overload, but takes an already-made code instead of deriving one from an
     * instance id.
     */
    String generateWxmpQrcode(String code, String wxmpPath);

}
