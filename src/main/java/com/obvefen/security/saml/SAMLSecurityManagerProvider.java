/*
 * Lets the security factory select the SAML manager when the configured security name is "SAML" or
 * the manager's fully qualified class name, creating a new manager per request.
 */
package com.obvefen.security.saml;

import com.obvefen.security.SecurityManager;
import com.obvefen.security.SecurityManagerProvider;
import com.gauss.forms.user.Tenant;

import java.util.Map;

public class SAMLSecurityManagerProvider implements SecurityManagerProvider {
	
	public static final String NAME = "SAML";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean canProvide(String security) {
		return NAME.equals(security) || SAMLSecurityManager.class.getName().equals(security);
	}

	@Override
	public SecurityManager get(String name, Map<String, String> properties, Tenant t) {
		// The properties map is not used; names it cannot provide yield null.
		return canProvide(name) ? new SAMLSecurityManager(t) : null;
	}

}
