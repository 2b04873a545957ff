/*
 * Boots the file service with Spring Boot; auto-configuration and component scanning cover this
 * package and its subpackages.
 */
package com.el.coordinator.boot.fsm;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class FsmApplication {

    public static void main(String[] args) {
        SpringApplication.run(FsmApplication.class, args);
    }
}
