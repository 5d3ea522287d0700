package com.obvefen.security.azure;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.retry.RetryException;
import org.springframework.retry.backoff.ExponentialRandomBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * Retry setup for the Azure calls. Waits start at about 500 ms and double each time, with a random
 * factor, up to a 10 s cap.
 */
@Configuration
public class AzureConfiguration {
	@Bean
	public RetryTemplate retryTemplate() {

		RetryTemplate bean = new RetryTemplate();

		//Backoff policy for azure
		ExponentialRandomBackOffPolicy backOffPolicy = new ExponentialRandomBackOffPolicy();

		//initialize the interval
		backOffPolicy.setInitialInterval(500);

		//set the Maximum interval to 10 seconds
		backOffPolicy.setMaxInterval(10000);

		//set the exponential multiplier
		backOffPolicy.setMultiplier(2.0);

		//set the backoff policy
		bean.setBackOffPolicy(backOffPolicy);

		// Only RetryException is retried; any other exception fails on the first try.
		Map<Class<? extends Throwable>, Boolean> exceptions = new HashMap<>(3);
		exceptions.put(RetryException.class, true);
		// Three attempts in total, including the first, so there are at most two waits.
		SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy(3, exceptions);

		bean.setRetryPolicy(retryPolicy);

		return bean;
	}

	// The client of ADSubjectInfoProvider and its Token. Without output streaming, the answer to
	// a refused token request keeps its body.
	@Bean
	public RestTemplate restTemplate() {
		SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
		factory.setOutputStreaming(false);
		return new RestTemplate(factory);
	}

}
