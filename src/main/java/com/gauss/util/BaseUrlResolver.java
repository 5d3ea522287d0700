package com.gauss.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The URL that the client used for a request.
 */
public class BaseUrlResolver {

    public String get(HttpServletRequest request) {
        // Scheme, host, port and path, without the query string.
        return request.getRequestURL().toString();
    }
}
