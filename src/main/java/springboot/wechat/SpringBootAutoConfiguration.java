package springboot.wechat;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * Loading this configuration registers all components under com.github.welrarex.wechat.
 */
@Configuration
@ComponentScan(basePackages = {"com.github.welrarex.wechat"})
public class SpringBootAutoConfiguration {

    /**
     * The RestTemplate WechatService and WechatMobileAppManager call WeChat with, where the
     * application has none of its own.
     */
    @Bean
    @ConditionalOnMissingBean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

}
