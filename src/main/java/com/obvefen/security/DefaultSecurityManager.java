package com.obvefen.security;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * SecurityManager over a SubjectInfoProvider. With caching enabled, the user and role ids of a
 * tenant are read once and kept until updateUsers or updateRoles. Provider exceptions are
 * rethrown unchecked.
 */
public abstract class DefaultSecurityManager implements SecurityManager {

    private final SubjectInfoProvider provider;
    private final boolean cachingEnabled;
    /**
     * Full, unfiltered id lists per tenant, kept until updateUsers or updateRoles removes the
     * entry.
     */
    private final Map<String, List<String>> users = new ConcurrentHashMap<>();
    private final Map<String, List<String>> roles = new ConcurrentHashMap<>();

    protected DefaultSecurityManager(SubjectInfoProvider provider, boolean cachingEnabled) {
        this.provider = provider;
        this.cachingEnabled = cachingEnabled;
    }

    public SubjectInfoProvider getInfoProvider() {
        return provider;
    }

    @Override
    public SubjectInfo getSubjectInfo(String tenant, String id) {
        SubjectInfo info = call(() -> provider.getSubjectInfo(tenant, id));
        // A missing user becomes a SubjectInfo with a null id, which is not enabled, so callers
        // never get null.
        return info == null ? new DefaultSubjectInfo(tenant, null) : info;
    }

    @Override
    public List<String> getRolesForUser(String tenant, String id) {
        return call(() -> provider.getRolesForUser(tenant, id));
    }

    /**
     * Ids of the tenant's users that start with letter.
     */
    public List<String> getUsers(String tenant, String letter) {
        return ids(users, tenant, letter, provider::getAllUserIds);
    }

    public void updateUsers(String tenant) {
        users.remove(tenant);
    }

    /**
     * Ids of the tenant's roles that start with letter.
     */
    public List<String> getRoles(String tenant, String letter) {
        return ids(roles, tenant, letter, provider::getAllRoles);
    }

    public void updateRoles(String tenant) {
        roles.remove(tenant);
    }

    /**
     * The subject of the request's remote user.
     */
    @Override
    public Subject createSubject(String tenant, HttpServletRequest req) {
        String id = req.getRemoteUser();
        // getRemoteUser is null when the container knows no user; the lookup still runs with that
        // null id.
        return newSubject(tenant, id, getSubjectInfo(tenant, id));
    }

    /**
     * Called with the tenant as principalId and the user id as securityId.
     */
    protected abstract Subject newSubject(String principalId, String securityId, SubjectInfo info);

    /**
     * All ids when letter is blank.
     */
    static List<String> startingWith(List<String> ids, String letter) {
        if (StringUtils.isBlank(letter)) {
            // The same list comes back, not a copy, so callers must not change a cached list.
            return ids;
        }
        // Case-sensitive: letter "M" keeps "Managers" but not "managers".
        return ids.stream().filter(id -> id.startsWith(letter)).collect(Collectors.toList());
    }

    /**
     * With caching, all of the tenant's ids are read once and filtered here.
     */
    private List<String> ids(Map<String, List<String>> cache, String tenant, String letter, IdReader reader) {
        if (!cachingEnabled) {
            // Without caching, the provider does the filtering and gets the letter as given.
            return call(() -> reader.read(tenant, letter));
        }
        // Reads with a null letter so the cache holds every id; if the read throws, no entry is
        // stored and the next call reads again.
        return startingWith(cache.computeIfAbsent(tenant, t -> call(() -> reader.read(t, null))), letter);
    }

    private interface IdReader {
        List<String> read(String tenant, String letter) throws Exception;
    }

    /**
     * Unchecked exceptions pass through as they are; checked ones are wrapped in
     * IllegalStateException.
     */
    private static <T> T call(Callable<T> call) {
        try {
            return call.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
