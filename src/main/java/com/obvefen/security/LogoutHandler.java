package com.obvefen.security;

import javax.servlet.http.HttpServletRequest;

/**
 * The application's part of a logout: drops what it keeps for the request's user.
 */
public interface LogoutHandler {

    /**
     * The request's session may be absent.
     */
    void logout(HttpServletRequest request);
}
