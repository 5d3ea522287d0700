package com.obvefen.security.saml;

import org.springframework.security.saml.SAMLBootstrap;

/**
 * Initializes OpenSAML and the extension's defaults before the SAML beans are made.
 */
public class Bootstrap extends SAMLBootstrap {
}
