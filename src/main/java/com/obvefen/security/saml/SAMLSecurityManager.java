/*
 * Builds subjects for SAML-authenticated requests from the Spring Security context kept in the
 * HTTP session, and writes those users and their roles into the tenant's user database.
 * createSubject goes through toSubject, getAuthentication and getSecurityContext to get a
 * SAMLSubject, then may call saveSubject, which inserts or updates the user and then calls
 * saveRoles to create any role ids not yet defined. Instances are prototype-scoped and register
 * the tenant with the metadata manager when constructed. Login and logout go through SAML handler
 * URLs built from the tenant id.
 */
package com.obvefen.security.saml;

import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.security.DefaultSecurityManager;
import com.obvefen.security.ObvefenSubjectInfoProvider;
import com.obvefen.security.Subject;
import com.obvefen.security.SubjectInfo;
import com.obvefen.security.SubjectInfoProvider;
import com.gauss.forms.user.SAMLConfiguration;
import com.gauss.forms.user.Tenant;
import com.gauss.forms.user.util.UserUtil;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

@Configurable(preConstruction = true)
@Scope("prototype")
public class SAMLSecurityManager extends DefaultSecurityManager {

    /**
     * preConstruction = true on the class makes Spring inject this field before the constructor
     * body runs, which the constructors depend on when they call create.
     */
    @Autowired private MultiTenantMetadataManager metadataManager;
    
	public SAMLSecurityManager(Tenant tenant) {
		// Caching is always enabled for this public constructor; subclasses choose through the
		// protected one.
		super(new ObvefenSubjectInfoProvider(), true);
		metadataManager.create(tenant);
	}
	
	protected SAMLSecurityManager(Tenant tenant, SubjectInfoProvider provider,
			boolean cachingEnabled) {
		super(provider, cachingEnabled);
		metadataManager.create(tenant);
	}
	
	@Override
	public boolean isContainerManaged()
	{
		return false;
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}

	/**
	 * Always false: the user comes from the session's security context, not from an external
	 * header check.
	 */
	@Override
	public boolean isExtAuthenticated(String tenant, HttpServletRequest req) throws ServletException
	{
		return false;
	}

	/**
	 * Users are written to the database only when the tenant stores users (not
	 * authentication-only) and the subject holds the obvefen.User role; disabled subjects are
	 * returned but never saved.
	 */
	@Override
	public Subject createSubject(String tenant, HttpServletRequest req) {
		Subject ret = toSubject(tenant, req);
		
		// The tenant's security configuration decides whether users are persisted locally or only
		// looked up.
		Tenant t = UserUtil.getTenant(tenant);
		SAMLConfiguration sec = t.getConfiguration().getSecurity();
		//save the subject information into the Obvefen database
		if (!sec.isAuthenticationOnly() && ret.isEnabled())
			saveSubject(ret, tenant);
		
		return ret;
	}

	protected Subject toSubject(String tenant, HttpServletRequest req) {
		// Null when the request has no session or no stored context; SAMLSubject then builds an
		// unauthenticated subject.
		Authentication auth = getAuthentication(req);
		Tenant t = UserUtil.getTenant(tenant);
		return new SAMLSubject(t, auth);
	}
 
	@Override
	public Subject createSubject(String tenant, HttpServletRequest req, boolean ignoreSSO) 
	{
		//When SSO is ignored, fall back to the default subject creation.
		return ignoreSSO ?  super.createSubject(tenant, req) : createSubject(tenant, req);
	}
	
	protected Authentication getAuthentication(HttpServletRequest req) {
		SecurityContext ctx = getSecurityContext(req);
		return ctx == null ? null : ctx.getAuthentication();
	}
    
    private static SecurityContext getSecurityContext(HttpServletRequest req)
    {
        // getSession(false) avoids creating a session just to check for a login.
        HttpSession session = req.getSession(false);
        if (session == null)
            return null;
        // This is the session key under which HttpSessionSecurityContextRepository stores the
        // context after the SAML login.
        return (SecurityContext)session.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
    }

	@Override
	protected Subject newSubject(String principalId, String securityId,
			SubjectInfo info) {
		// No Authentication is passed, so the subject counts as unauthenticated until loginAs sets
		// its own flag.
		return new SAMLSubject(null, info, getRolesForUser(principalId, securityId));
	}

	@Override
	public String getLoginHandlerUrl(String tenant)
	{
		// For tenant "t1" this yields "/web/saml/login/alias/t1".
		return "/web/saml/login/alias/" + tenant;
	}
	
	@Override
	public String getLogoutHandlerUrl(String tenant) {
		// local=true is appended to the SAML logout path for the tenant.
		return "/web/saml/logout/alias/" + tenant + "?local=true";
	}
	
	@Override
    public boolean isLogoutSupported() {
        return false;
    }

	private void saveSubject(Subject user, String tenant)
	{
		String id = user.getId();
		// A known id is updated in place; an unknown id is inserted with a creation date of now
		// and nulls in the columns a SAML user does not supply.
		if (getUsers(tenant, id).contains(id))
		{
			UserDBUtil.updateUserNotPassword(tenant, user.getId(), user.getFirstName(), 
					user.getLastName(), user.getEmail(), user.getReportsTo());
			UserDBUtil.updateRolesForUser(tenant, user.getId(), user.getRoles());
		}
		
		else
		{
			java.util.Date date = new java.util.Date();
			UserDBUtil.insertNewUser(tenant, user.getId(), null, null, null, user.getEmail(), 
					user.getFirstName(), user.getLastName(), date, null, null, null, true, user.getReportsTo());
			UserDBUtil.insertRolesForNewUser(tenant, user.getId(), user.getRoles());
			// updateUsers runs only after an insert, because an update adds no new user id.
			updateUsers(tenant);
		}
		
		// Runs in both branches so that every role the identity provider sent also exists as a
		// role definition.
		saveRoles(user.getRoles(), tenant);
	}
	
	private void saveRoles(List<String> roleIdList, String tenant)
	{
		boolean missing = false;
		for (String roleId : roleIdList)
		{
			// The role id also serves as the role's name when it is inserted.
			List<String> roles = getRoles(tenant, roleId);
			if (!roles.contains(roleId))
			{
				UserDBUtil.insertNewRole(tenant, roleId, roleId);
				missing = true;
			}
		}
		
		// The flag batches all inserts into one updateRoles call; for roles [A, B] with only B
		// unknown, B is inserted and updateRoles runs once. An empty list does nothing.
		if (missing)
			updateRoles(tenant);
	}
}
