/*
 * Represents a user signed in through SAML, holding the Authentication, a SubjectInfo with the
 * user's details, a role list and custom properties. The tenant constructor reads attributes from
 * the SAMLCredential. In authentication-only mode, details and roles come from the tenant's
 * security manager. Otherwise they are built from configured attribute names and granted
 * authorities, and the user is enabled only with the obvefen.User role. Most getters delegate to
 * details, while loginAs swaps in another user's details and roles. logout clears only the
 * authentication flags.
 */
package com.obvefen.security.saml;

import com.obvefen.billing.database.UserInfo;
import com.obvefen.security.DefaultSubject;
import com.obvefen.security.DefaultSubjectInfo;
import com.obvefen.security.ObvefenSubjectInfo;
import com.obvefen.security.SecurityManager;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.security.SubjectInfo;
import com.obvefen.security.TaskNotification;
import com.gauss.forms.user.SAMLConfiguration;
import com.gauss.forms.user.Tenant;
import com.gauss.forms.user.util.UserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.saml.SAMLCredential;

/**
 * Subject backed by a SAML authentication. User details are taken from the
 * SAML assertion attributes or, for authentication-only configurations, from
 * the tenant's security manager.
 */
public class SAMLSubject extends DefaultSubject implements Subject {

	public static final Logger LOGGER = LoggerFactory.getLogger(SAMLSubject.class);
	
	private Authentication authentication;
	/**
	 * Consulted by isAuthenticated only while authentication is null, as after logout or for a
	 * subject built without one.
	 */
	private boolean authenticated = false;
	private SubjectInfo details;
	/**
	 * Kept in step with the authentication by setAuthentication, and by loginAs and logout.
	 */
	private boolean anonymous = true;	
	private List<String> roles = new ArrayList<String>(0);
	/**
	 * Starts as an empty mutable map so the constructor's custom-attribute loop can fill it; other
	 * paths replace it with the details' map.
	 */
	private Map<String, Object> customProperties = new HashMap<String, Object>(0);
	private boolean loginAs;
	
	public SAMLSubject(Authentication auth, SubjectInfo details, List<String> roleIdList)
	{
		super(details.getTenant());
		// Must come first, because the anonymous flag and the following isAuthenticated check
		// depend on it.
		setAuthentication(auth);
		this.details = details;
		this.roles = roleIdList;
		this.customProperties = details.getCustomProperties();
	}

	
	public SAMLSubject(Tenant t, Authentication auth)
	{
		super(t.getId());
		setAuthentication(auth);		
		// Without authentication, details fall back to a DefaultSubjectInfo built from the tenant
		// id alone, and roles stay empty.
		if (!isAuthenticated()) {
			details = new DefaultSubjectInfo(t.getId(), null);
                  return;
            }
      
		// The cast requires a SAML authentication; other credential types throw
		// ClassCastException.
		SAMLCredential credential = (SAMLCredential)auth.getCredentials();
            // The guard skips building the attribute dump when debug logging is off.
            if ( LOGGER.isDebugEnabled() ) {
                   LOGGER.debug(toString(credential));
            }

	      SAMLConfiguration c = t.getConfiguration().getSecurity();
	      boolean ic = c.isIgnoreCase();
	      // With ignoreCase set the id is lowercased, e.g. "JDoe" becomes "jdoe"; the manager id
	      // gets the same treatment below so the two match.
	      String id   = correctCase(ic, credential.getAttributeAsString(c.getId()));
	      if (c.isAuthenticationOnly())
	      {
		   SecurityManager sm = SecurityManagerFactory.getSecurityManager(t); 
	         details = sm.getSubjectInfo(t.getId(), id);
                  // A blank id only logs a warning; the subject keeps whatever details were
                  // returned.
                  if (StringUtils.isBlank(details.getId()))
			    LOGGER.warn("Subject " + id + " not found in tenant " + t.getId());
	         customProperties = details.getCustomProperties();
	         roles = sm.getRolesForUser(t.getId(), id);
	      }
	      else
	      {
	         //add any custom attributes
	         for ( String attr : c.getCustomAttribute() ) {
	            // Every configured attribute gets an entry, with a null value when the assertion
	            // lacks it.
	            customProperties.put(attr, getAttributeValue(credential, attr));
	         }
	         UserInfo ui = new UserInfo();
	         ui.tenant = t.getId();
	         ui.userId = id;
            ui.firstName = credential.getAttributeAsString(c.getFirstName());
            ui.lastName = credential.getAttributeAsString(c.getLastName());
            ui.email = credential.getAttributeAsString(c.getEmail());
            ui.reportsTo = correctCase(ic, getOptionalAttribute(credential, c.getManager()));
            // setRoles must run before hasRole, since roles stay empty until the authorities are
            // copied.
            setRoles();
            ui.enabled = hasRole("obvefen.User");
            if (!ui.enabled)
            {
                    LOGGER.warn("Subject " + id + " in tenant " + ui.tenant + " does not have the role to access obvefen");
            }
            // The enabled flag set above is what isEnabled reports, and SAMLSecurityManager saves
            // only enabled subjects.
            details = new ObvefenSubjectInfo(ui);
		}
	}
	
	/**
	 * One attribute "mail" with value "x" renders as "Attributes {'mail' : ['x', ], }"; values of
	 * unsupported types print as null.
	 */
	private String toString(SAMLCredential credential) {
		StringBuilder b = new StringBuilder();
		b.append("Attributes {");
		for (Attribute a : credential.getAttributes())
		{
			b.append("'").append(a.getName()).append("' : [");
			List<XMLObject> values = a.getAttributeValues();
			if (values != null)
			{
				for (XMLObject o : values)
				{
					b.append("'").append(getString(o)).append("', ");
				}
			}
			
			b.append("], ");
		}
		
		b.append("}");
		
		return b.toString();
	}
	
	private String getString(XMLObject xml)
	{
		if (xml instanceof XSString)
			return ((XSString)xml).getValue();
		if (xml instanceof XSAny)
			return ((XSAny)xml).getTextContent();
		return null;
	}
	
	private String getOptionalAttribute(SAMLCredential c, String attribute)
	{
		// A blank configured name, such as no manager attribute set, skips the lookup and yields
		// null.
		return StringUtils.isBlank(attribute) ? null : c.getAttributeAsString(attribute);
	}
	
	// Returns null, a single value, or a list of values for the attribute
	private Object getAttributeValue(SAMLCredential c, String attribute) {
		Attribute a = c.getAttribute(attribute);
		if (a == null) return null;
		List<String> ret = new ArrayList<String>();
		for (XMLObject o : a.getAttributeValues())
		{
			// Values that are neither XSString nor XSAny add null entries, so the list may contain
			// nulls.
			ret.add(getString(o));
		}
		
		if (ret.isEmpty())
			return null;
		
		if (ret.size() == 1)
			return ret.get(0);
		
		return ret;
		
	}
	
	private String correctCase(boolean ignoreCase, String attribute)
	{
		if (attribute == null) return null;
		// toLowerCase uses the default locale.
		return ignoreCase ? attribute.toLowerCase() : attribute;
	}

	public String getId()
	{
		return details.getId();
	}

	@Override
	public String getFirstName() {
		return details.getFirstName();
	}

	@Override
	public String getLastName() {
		return details.getLastName();
	}

	@Override
	public boolean isAuthenticated()
	{
		// A present Authentication decides; the local flag is used only when there is none.
		return authentication == null ? authenticated : authentication.isAuthenticated();
	}

	@Override
	public boolean isSSO()
	{
		return true;
	}

	@Override
	public String getReportsTo()
	{
		return details.getReportsTo();
	}

	@Override
	public int login(String tenant, String userName, String password) {
		throw new UnsupportedOperationException("Local login not supported");
	}

	@Override
	public void logout() {
		setAnonymous(true);
		// Details, roles and custom properties are kept; only the authentication state is cleared.
		authentication = null;
		authenticated = false;
		loginAs = false;
	}
	
	@Override
	public boolean hasRole(String role) {
		//role ids are compared case-insensitively
		for (String r : roles)
			if (r.equalsIgnoreCase(role)) return true;
		// A null role never matches, since equalsIgnoreCase(null) is false.
		return false;
	}
	
	@Override
    public List<String> getRoles()
    {
        // The subject's own list instance is returned, so changes by callers change this subject's
        // roles.
        return roles;
        
    }
	
	private void setRoles() {
		// Without authentication the role list is left as it is.
		if (authentication == null) return;
		roles = new ArrayList<String>(authentication.getAuthorities().size());
		for (GrantedAuthority r : authentication.getAuthorities())
			roles.add(r.getAuthority());
	}

	@Override
	public int getMaxAttachmentSize() {
		return details.getMaxAttachmentSize();
	}

	@Override
	public boolean isEnabled() {
		return details.isEnabled();
	}

	@Override
	public String getSignatureContentType() throws IOException {
		return details.getSignatureContentType();
	}

	@Override
	public byte[] getSignature() throws IOException {
		return details.getSignature();
	}

	@Override
	public TaskNotification getTaskNotification() {
		return details.getTaskNotification();
	}
	
	@Override
	public SubjectInfo getInfo() {
		return details;
	}

	@Override
	public void setFirstName(String first) {
		// Ignored
	}

	@Override
	public void setLastName(String last) {
		// Ignored
	}
	
	@Override
    public String getFullName() {
           // Null parts appear as "null", e.g. "Ann" with no last name gives "Ann null".
           return getFirstName() + " " + getLastName();
    }

	@Override
	public void setSSO(boolean sso) {
		// Ignore since it must be true
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	/**
	 * Returns 1 for a blank or unknown id, in which case details may already have been replaced,
	 * or for another tenant than the subject's own when restrictByTenant is set, and 0 on success.
	 */
	@Override
	public int loginAs(String tenant, String id, boolean restrictByTenant) 
	{
		if (StringUtils.isBlank(id) || (restrictByTenant && !StringUtils.equals(tenant, this.tenant))) return 1;
		SecurityManager sm = SecurityManagerFactory.getSecurityManager(UserUtil.getTenant(tenant));
		// On an unknown id, roles and flags below keep their previous values.
		details = sm.getSubjectInfo(tenant, id);
		if (details.getId() == null)
			return 1;
		roles = sm.getRolesForUser(tenant, id);
		customProperties = details.getCustomProperties();
		// If an Authentication is still set, its own flag still governs isAuthenticated.
		authenticated = true;
		setAnonymous(false);
		loginAs = true;
		return 0;
	}

	@Override
    public boolean isAnonymous()
	{
		return anonymous;
	}

	@Override
    public void setAnonymous(boolean a)
	{
		anonymous = a;
	}

	@Override
	public String getEmail() {
		return details.getEmail();
	}
	
	@Override
	public void setEmail(String email) {
		// Ignored
	}
	
	@Override
    public boolean isIdEquivalent(String id)
	{
		//both null ok
		if ((id == null) && (getId() == null)) return true;
		//equal non-null ids
		if ((getId() != null) && (getId().equals(id)))
			return true;
		return false;
	}
    
    @Override
    public Map<String, Object> getCustomProperties() {
    	return customProperties;
    }
    
    private void setAuthentication(Authentication authentication)
    {
    	this.authentication = authentication;
    	// With no authentication this takes the local flag, so a new subject without one is
    	// anonymous.
    	setAnonymous(!isAuthenticated());
    }

	@Override
	public final boolean isLoginAs() {
		return loginAs;
	}
}
