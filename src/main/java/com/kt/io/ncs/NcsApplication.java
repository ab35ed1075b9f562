/*
 * Boots the Spring application and binds the Sink input channel so broker events reach the
 * service. It keeps the started context in a static field, where code outside Spring, such as the
 * tests, fetches beans and properties, and it supplies the RestTemplate bean.
 */
package com.kt.io.ncs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.messaging.Sink;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
@EnableBinding(Sink.class)
public class NcsApplication {

    /**
     * Null until SpringApplication.run returns inside main, so anything that reads it during
     * startup sees null.
     */
    public static ApplicationContext applicationContext;

    public static void main(String[] args) {
        applicationContext = SpringApplication.run(NcsApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate(new HttpComponentsClientHttpRequestFactory());    // PATCH needs Apache HttpClient
    }
}
