/*
 * Boots Spring, hands the application's DataSource to UserDBUtil's static holder and publishes a
 * BaseUrlResolver bean.
 */
package com.obvefen.security;

import com.gauss.util.BaseUrlResolver;
import com.obvefen.forms.database.UserDBUtil;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Starts the sign-in module as a web application on port 8080.
 */
@SpringBootApplication
public class SecurityApplication {

    public static void main(String[] args) {
        SpringApplication.run(SecurityApplication.class, args);
    }

    @Autowired
    public void setDataSource(DataSource dataSource) {
        // Spring calls this setter when it creates this bean; without it, every UserDBUtil query
        // fails.
        UserDBUtil.setDataSource(dataSource);
    }

    @Bean
    public BaseUrlResolver baseUrlResolver() {
        return new BaseUrlResolver();
    }
}
