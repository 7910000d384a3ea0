package springboot.wechat;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Loading this configuration registers all components under com.github.welrarex.wechat.
 */
@Configuration
@ComponentScan(basePackages = {"com.github.welrarex.wechat"})
public class SpringBootAutoConfiguration {

    public SpringBootAutoConfiguration() {
    }

}
