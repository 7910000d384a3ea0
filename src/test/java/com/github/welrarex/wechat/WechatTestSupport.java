package com.github.welrarex.wechat;

import com.github.welrarex.sword.BizException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.function.Executable;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import wechat.api.WechatApiStandIn;

/**
 * One Spring Boot context for all tests: an application that gets the starter by its registration
 * alone, with WeChat's API answered by the stand-in and the cache in the Redis server on
 * localhost:6379.
 */
@SpringBootTest(classes = WechatTestSupport.Application.class)
@ExtendWith(OutputCaptureExtension.class)
abstract class WechatTestSupport {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {
    }

    static final String WECHAT_API = startWechatApi();

    static String startWechatApi() {
        try {
            HttpServer server = WechatApiStandIn.start(0, Map.of("wx-test-mini", "mini-secret",
                    "wx-test-mobile", "mobile-secret", "wx-test-other", "other-secret"));
            return "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void wechatApi(DynamicPropertyRegistry registry) {
        registry.add("wechat.api", () -> WECHAT_API);
    }

    /**
     * A user no earlier run has seen, for codes of the form "user.n".
     */
    static String newUser() {
        return "u" + UUID.randomUUID().toString().replace("-", "");
    }

    static String messageOf(Executable call) {
        return Assertions.assertThrows(BizException.class, call).getMessage();
    }
}
