package example;

import com.github.welrarex.wechat.WechatManager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A back end with the starter on its classpath: it gets WechatManager without naming the starter.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            WechatManager wechatManager = context.getBean(WechatManager.class);
            System.out.println("access token: " + wechatManager.getAccessToken());
            System.out.println("phone number: " + wechatManager.getWxmpUserPhoneNumber("example-phone-code"));
            System.out.println("QR code (Base64 PNG): " + wechatManager.generateWxmpQrcode(42L, "pages/index/index"));
        }
    }
}
