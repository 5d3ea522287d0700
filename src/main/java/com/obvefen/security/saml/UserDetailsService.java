/*
 * Maps a SAML login to a Spring Security User whose username is the assertion's name ID, whose
 * password is empty and whose authorities are the values of the attribute named by the current
 * tenant's SAML role setting.
 */
package com.obvefen.security.saml;

import com.obvefen.security.LoginContext;
import com.gauss.forms.user.Tenant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.userdetails.SAMLUserDetailsService;

/**
 * Builds user details from the SAML credential's name ID and the tenant's configured role attribute.
 */
public class UserDetailsService implements SAMLUserDetailsService {

    public static final Logger LOGGER = LoggerFactory.getLogger(UserDetailsService.class);

    @Override
    public Object loadUserBySAML(SAMLCredential credential) throws UsernameNotFoundException {

        // The tenant comes from the current login context, the same source the metadata factory
        // uses.
        Tenant tenant = LoginContext.getTenant();

        com.gauss.forms.user.SAMLConfiguration config = tenant.getConfiguration().getSecurity();

        String username = credential.getNameID().getValue();
        return new User(username, "", getEntitlements(credential, config.getRoles()));
    }

    private List<GrantedAuthority> getEntitlements(SAMLCredential credential, String roleAttribute) {

        // When the tenant names no role attribute, the user is still created but holds no
        // authorities.
        if (StringUtils.isBlank(roleAttribute)) {
            LOGGER.debug("Missing role attribute");
            return Collections.EMPTY_LIST;
        }

        String[] roles = credential.getAttributeAsStringArray(roleAttribute);
        // A null result means the credential does not carry the named attribute, which also yields
        // no authorities.
        if (roles == null) {
            LOGGER.debug("No roles found");
            return Collections.EMPTY_LIST;
        }

        List<GrantedAuthority> authorities = new ArrayList<>();
        // Each attribute value becomes one authority as is, so values "admin" and "editor" give
        // exactly two authorities, with no prefix added.
        for (String role : roles) {
            authorities.add(new SimpleGrantedAuthority(role));
        }

        return authorities;
    }
}
