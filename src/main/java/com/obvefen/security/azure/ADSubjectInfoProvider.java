/*
 * Looks up users and groups in an Azure AD tenant through the Graph REST API and turns them into
 * SubjectInfo objects, user id lists and group-name lists. Each public method builds a map of
 * OData query parameters and sends it through handleRequest, which runs doHandleRequest under the
 * injected RetryTemplate. The JSON body is then parsed as its "value" array or as a single object.
 * Every request carries the value from the shared Token, which is refreshed after an expired-token
 * 401, and a 404 comes back as null, which the parsers pass on as null. The idProperty given at
 * construction decides whether an id can go straight into the URL or must first be found with a
 * filter.
 */
package com.obvefen.security.azure;

import static java.util.Collections.emptyList;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;
import static org.springframework.http.HttpMethod.GET;

import com.obvefen.security.DefaultSubjectInfo;
import com.obvefen.security.SubjectInfo;
import com.obvefen.security.SubjectInfoProvider;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryException;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * preConstruction makes Spring inject the autowired fields before the constructor body runs, so
 * restTemplate is already set when the constructor hands it to Token; prototype scope gives each
 * lookup of the bean its own instance.
 */
@Configurable(preConstruction = true)
@Scope(value = SCOPE_PROTOTYPE)
public class ADSubjectInfoProvider implements SubjectInfoProvider {

  public static final Logger LOGGER = LoggerFactory.getLogger(ADSubjectInfoProvider.class);

  private static final String GROUP_DISPLAY_PROPERTY = "displayName";
  private static final String UPN = "userPrincipalName";
  private static final String OBJECT_ID = "objectId";
  /**
   * Base of every request URL; the tenant id and path segments are appended to it in
   * doHandleRequest.
   */
  private static final String graphApiUri = "https://graph.windows.net";
  private static final String apiVersionParamName = "api-version";
  private static final String apiVersionParamValue = "1.6";

  /**
   * idProperty names the directory attribute that serves as a user's id, both in the subjectId
   * arguments and in the ids returned.
   */
  private String tenantContextId;
  private String idProperty;
  /**
   * Attribute names copied onto each SubjectInfo; optString yields an empty string when the
   * attribute is absent.
   */
  private List<String> customProperties;
  /**
   * When true, correctCase lowercases user ids, manager ids and the prefix letter compared in
   * getUserIdsForRole.
   */
  private boolean ignoreCase;

  @Autowired
  private RestTemplate restTemplate;

  /**
   * handleRequest calls this template for every request, so it must be injected before any lookup
   * runs.
   */
  private RetryTemplate retryTemplate;

  @Autowired
  public void setRetryTemplate(final RetryTemplate retryTemplate) {
    this.retryTemplate = retryTemplate;
  }

  /**
   * A single token is shared by all requests from this instance and is refreshed in place when
   * Graph reports it expired.
   */
  private Token token;

  public ADSubjectInfoProvider(final String tenantContextId, final String clientId,

                               final String clientSecret, final String idProperty, final List<String> customProperties, boolean ignoreCase) {
    this.tenantContextId = tenantContextId;
    this.idProperty = idProperty;
    this.customProperties = customProperties;
    this.ignoreCase = ignoreCase;
    // clientId and clientSecret are not kept on this class; only Token holds them.
    token = new Token(tenantContextId, clientId, clientSecret, graphApiUri, restTemplate);

  }

  @Override
  public SubjectInfo getSubjectInfobyObjectId(String domain, String subjectId)
          throws Exception {
    // objectId always counts as a direct id in isId, so this costs one GET on users/{id} plus the
    // manager lookup inside toSubjectInfo.
    return toSubjectInfo(domain, getUserObject(OBJECT_ID, subjectId));
  }

  @Override
  public SubjectInfo getSubjectInfo(final String domain, final String subjectId) throws Exception {
    return toSubjectInfo(domain, getUserObject(idProperty, subjectId));
  }

  @Override
  public List<String> getAllRoles(final String domain, final String letter) throws Exception {
    // Sized for the two possible entries, $filter and $top.
    Map<String, String> query = Maps.newHashMapWithExpectedSize(2);
    if (StringUtils.isNotBlank(letter)) {
      startsWithFilter(query, GROUP_DISPLAY_PROPERTY, letter);
    }
    maxResult(query);

    // A blank letter sends no filter, so the request asks for up to 999 groups with no prefix
    // restriction.
    String response = handleRequest(GET, query, "groups");

    JSONArray roles = toJsonArray(response);

    if (roles == null) {
      return emptyList();
    }

    List<String> names = new ArrayList<>(roles.length());

    for (int i = 0; i < roles.length(); i++) {
      // getString throws JSONException if a returned group has no displayName.
      names.add(roles.getJSONObject(i).getString(GROUP_DISPLAY_PROPERTY));
    }

    return names;
  }

  @Override
  public List<String> getAllUserIds(final String domain, final String letter) throws Exception {
    Map<String, String> query = Maps.newHashMapWithExpectedSize(2);
    if (StringUtils.isNotBlank(letter)) {
      // The prefix filter runs on the configured id attribute, not on objectId.
      startsWithFilter(query, idProperty, letter);
    }
    maxResult(query);
    String response = handleRequest(GET, query, "users");
    JSONArray users = toJsonArray(response);
    if (users == null) {
      return emptyList();
    }

    List<String> ids = new ArrayList<>(users.length());
    for (int i = 0; i < users.length(); i++) {
      ids.add(correctCase(users.getJSONObject(i).getString(idProperty)));
    }
    return ids;
  }

  @Override
  public List<String> getRolesForUser(final String domain, final String subjectId) throws Exception {
    Map<String, String> query = Maps.newHashMapWithExpectedSize(1);

    maxResult(query);

    // getId turns the caller's id into one usable in the path, which for an alternate id costs an
    // extra filtered search.
    String response = handleRequest(GET, query, "users", getId(idProperty, subjectId), "memberOf");

    JSONArray roles = toJsonArray(response);

    if (roles == null) {
      return Collections.emptyList();
    }
    final List<String> ids = new ArrayList<>(roles.length());
    for (int i = 0; i < roles.length(); i++) {
      // memberOf can list objects of other types; only entries whose objectType equals "Group",
      // ignoring case, are kept.
      if (roles.optJSONObject(i).optString("objectType").equalsIgnoreCase("Group"))
        ids.add(roles.optJSONObject(i).getString(GROUP_DISPLAY_PROPERTY));
    }

    return ids;
  }

  @Override
  public List<String> getUserIdsForRole(final String domain, final String roleId, final String letter)
          throws Exception {
    // Roles are identified by group display name, which groupMembers resolves to an objectId
    // first.
    JSONArray members = groupMembers(roleId);
    if (members == null) {
      return emptyList();
    }

    List<String> ids = new ArrayList<>(members.length());

    for (int i = 0; i < members.length(); i++) {
      String id = correctCase(members.optJSONObject(i).getString(idProperty));
      // With ignoreCase the prefix test runs on the case-corrected id and letter.
      if (isBlank(letter) || id.startsWith(correctCase(letter))) {
        ids.add(id);
      }
    }
    return ids;
  }

  @Override
  public List<SubjectInfo> getSubjectInfosForRoles(final String domain, final List<String> roleIds) throws Exception {
    List<SubjectInfo> result = new ArrayList<>();
    for (String roleId : roleIds) {
      // Roles whose members response comes back null add nothing to the result.
      JSONArray members = groupMembers(roleId);
      if (members == null) {
        continue;
      }
      for (int i = 0; i < members.length(); i++) {
        // Each member costs a further manager request inside toSubjectInfo.
        result.add(toSubjectInfo(domain, members.getJSONObject(i)));
      }
    }
    return result;
  }

  /**
   * Example: prefix O'B on displayName gives the filter startswith(displayName,'O''B').
   */
  private void startsWithFilter(Map<String, String> query, String property, String prefix) {
    // single quotes are doubled so the value stays an OData string literal
    query.put("$filter", String.format("startswith(%s,'%s')", property, StringUtils.replace(prefix, "'", "''")));
  }

  private void maxResult(Map<String, String> query) {
    // Only the value array of this one response is read, so results stop at whatever that response
    // holds.
    query.put("$top", "999");
  }

  private Map<String, String> equalsFilter(final String property, final String value) {
    Map<String, String> query = new HashMap<>(2);
    // single quotes are doubled so the value stays an OData string literal
    query.put("$filter", String.format("%s eq '%s'", property, StringUtils.replace(value, "'", "''")));
    return query;
  }

  private JSONArray groupMembers(final String roleId) throws JSONException {
    String response = handleRequest(GET, null, "groups", getObjectId(getGroupObject(roleId)), "members");
    return toJsonArray(response);
  }

  private JSONObject getGroupObject(final String displayName) throws JSONException {
    // If several groups share the display name, getFirst takes the first one returned.
    String response = handleRequest(GET, equalsFilter(GROUP_DISPLAY_PROPERTY, displayName), "groups");
    return getFirst(toJsonArray(response));
  }

  private String getId(final String idProperty, final String id) throws JSONException {
    // Direct ids are returned unchanged; otherwise the user is searched by the alternate property
    // and its objectId is used, or null if none matched.
    return isId(idProperty, id) ? id : getObjectId(getUserObjectByAltId(idProperty, id));
  }

  private JSONObject getUserObject(final String idProperty, final String id) throws JSONException {
    if (isId(idProperty, id)) {
      return getUserObjectById(id);
    }
    return getUserObjectByAltId(idProperty, id);
  }

  private boolean isId(final String idProperty, final String id) {
    return OBJECT_ID.equals(idProperty) || (UPN.equals(idProperty) && !isExternalUPN(id));
  }

  public boolean isExternalUPN(final String upn) {
    return upn.contains("#EXT#");
  }

  private JSONObject getUserObjectById(final String id) throws JSONException {
    String response = handleRequest(GET, null, "users", id);
    return toJsonObject(response);
  }

  private JSONObject getUserObjectByAltId(final String idProperty, final String id) throws JSONException {
    String response = handleRequest(GET, equalsFilter(idProperty, id), "users");
    return getFirst(toJsonArray(response));
  }

  private String getObjectId(final JSONObject directoryObject) throws JSONException {
    return directoryObject == null ? null : directoryObject.getString(OBJECT_ID);
  }

  private String handleRequest(final HttpMethod method, final Map<String, String> query, final String... path)
          throws JSONException {
    // A RetryException thrown by doHandleRequest makes the template run the call again; how many
    // attempts are made and what follows the last one depend on the injected template's policy.
    return retryTemplate.execute(new RetryCallback<String, JSONException>() {
      @Override
      public String doWithRetry(RetryContext context) throws JSONException {
        return doHandleRequest(method, query, path);
      }
    });
  }

  private String doHandleRequest(final HttpMethod method, final Map<String, String> query, final String... pathSegments)
          throws JSONException {

    UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(graphApiUri).pathSegment(tenantContextId)
            .pathSegment(pathSegments).queryParam(apiVersionParamName, apiVersionParamValue);

    if (query != null) {
      for (Map.Entry<String, String> entry : query.entrySet()) {
        builder.queryParam(entry.getKey(), entry.getValue());
      }
    }

    // The exact value sent is kept so that refresh receives the token that Graph rejected.
    String authToken = token.get();

    HttpHeaders headers = new HttpHeaders();
    // The Authorization header gets Token.get's value unchanged.
    headers.add(HttpHeaders.AUTHORIZATION, authToken);
    headers.add(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);

    try {
      ResponseEntity<String> entity = restTemplate.exchange(builder.build().toUri(), method,
              new HttpEntity<String>(headers), String.class);

      return entity.getBody();
    } catch (HttpStatusCodeException ex) {
      switch (ex.getStatusCode()) {
        // retry on server errors
        case INTERNAL_SERVER_ERROR:
          throw new RetryException("Retrying", ex);
        case UNAUTHORIZED:
          // refresh an expired token and retry
          if ("Authentication_ExpiredToken".equals(getErrorCode(ex.getResponseBodyAsString()))) {
            token.refresh(authToken);
            throw new RetryException("Retrying", ex);
          }
          LOGGER.warn(ex.getResponseBodyAsString());
          throw ex;
        case NOT_FOUND:
          // ignore not found
          return null;
        default:
          // rethrow for all other conditions
          LOGGER.warn(ex.getResponseBodyAsString());
          throw ex;
      }
    }
  }

  private JSONArray toJsonArray(String jsonData) throws JSONException {
    // Graph wraps collection results in an object whose "value" member holds the array.
    return jsonData == null ? null : new JSONObject(jsonData).getJSONArray("value");
  }

  private JSONObject toJsonObject(final String jsonData) throws JSONException {
    // A leading U+FEFF byte order mark is stripped before parsing.
    return jsonData == null ? null : new JSONObject(jsonData.startsWith("\uFEFF") ? jsonData.substring(1) : jsonData);
  }

  private JSONObject getFirst(final JSONArray jsonArray) throws JSONException {
    if (jsonArray == null || jsonArray.length() == 0) {
      return null;
    }
    return jsonArray.getJSONObject(0);
  }

  private String getErrorCode(final String response) throws JSONException {
    // Graph error bodies carry their code under odata.error.code.
    return toJsonObject(response).optJSONObject("odata.error").optString("code");
  }

  private SubjectInfo toSubjectInfo(String domain, JSONObject userObject) throws JSONException {
    if (userObject == null) {
      return null;
    }

    // The id comes from idProperty, so it follows the same attribute the caller used to look the
    // user up.
    DefaultSubjectInfo si = new DefaultSubjectInfo(domain, correctCase(userObject.getString(idProperty)));

    si.setEmail(email(userObject));
    // Enabled is set true for every user regardless of the directory data.
    si.setEnabled(true);
    si.setFirstName(userObject.getString("givenName"));
    si.setLastName(userObject.getString("surname"));
    // One more request per user; a 404 for the manager leaves reportsTo null.
    si.setReportsTo(correctCase(getManager(getObjectId(userObject))));

    if (customProperties != null) {
      for (String property : customProperties) {
        si.addCustomProperty(property, userObject.optString(property));
      }
    }
    return si;
  }

  private String correctCase(final String value) {
    return value == null ? null : ignoreCase ? value.toLowerCase() : value;
  }

  private String email(final JSONObject userObject) throws JSONException {
    // When mail is JSON null the user principal name stands in as the email.
    return userObject.isNull("mail") ? userObject.getString(UPN) : userObject.getString("mail");
  }

  private String getManager(final String userObjectId) throws JSONException {
    String response = handleRequest(GET, null, "users", userObjectId, "manager");
    final JSONObject manager = toJsonObject(response);
    // The manager's id is read from the same idProperty as the user's own id.
    return manager == null ? null : manager.getString(idProperty);
  }

}
