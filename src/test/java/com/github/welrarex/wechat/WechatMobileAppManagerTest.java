package com.github.welrarex.wechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.github.welrarex.sword.core.Entry;
import com.github.welrarex.wechat.impl.WechatMobileAppManager;
import com.github.welrarex.wechat.model.WxToken;
import com.github.welrarex.wechat.model.WxUserinfo;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class WechatMobileAppManagerTest extends WechatTestSupport {

    @Autowired
    WechatMobileAppManager wechatMobileAppManager;

    @Test
    void logsInThenGetsTheUserOfTheOpenid() {
        WxToken token = wechatMobileAppManager.getWxToken(newUser());
        WxUserinfo user = wechatMobileAppManager.getWxUserinfo(token.getAccess_token(), token.getOpenid());
        assertEquals(token.getOpenid(), user.getOpenid());
        assertEquals(token.getUnionid(), user.getUnionid());
    }

    @Test
    void logsInWithAnotherAppPair() {
        String user = newUser();
        WxToken other = wechatMobileAppManager.getWxToken(user + ".1", Entry.create("wx-test-other", "other-secret"));
        WxToken own = wechatMobileAppManager.getWxToken(user + ".2");
        // one user, two apps: one unionid, an openid for each app
        assertEquals(own.getUnionid(), other.getUnionid());
        assertNotEquals(own.getOpenid(), other.getOpenid());
    }

    @Test
    void refusesABlankAnInvalidAndAUsedCode() {
        assertEquals("微信请求code不能为空！", messageOf(() -> wechatMobileAppManager.getWxToken(" ")));
        assertEquals("授权码无效，请重新授权！", messageOf(() -> wechatMobileAppManager.getWxToken(".no-user")));
        String code = newUser();
        wechatMobileAppManager.getWxToken(code);
        assertEquals("授权码已使用，请重新授权！", messageOf(() -> wechatMobileAppManager.getWxToken(code)));
    }

    @Test
    void refusesAnEmptyOpenidAndAnotherUsersOpenid() {
        WxToken token = wechatMobileAppManager.getWxToken(newUser());
        assertEquals("微信请求openId不能为空！", messageOf(() -> wechatMobileAppManager.getWxUserinfo(token.getAccess_token(), "")));
        String otherOpenid = wechatMobileAppManager.getWxToken(newUser()).getOpenid();
        assertEquals("微信openId参数错误！", messageOf(() -> wechatMobileAppManager.getWxUserinfo(token.getAccess_token(), otherOpenid)));
    }
}
