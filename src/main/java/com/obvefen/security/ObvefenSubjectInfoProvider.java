/*
 * Answers SubjectInfoProvider queries from the UserDBUtil tables, with the tenant passed as the
 * domain. Letter filtering is done in memory by DefaultSecurityManager.startingWith, which is a
 * case-sensitive prefix match.
 */
package com.obvefen.security;

import static com.obvefen.security.DefaultSecurityManager.startingWith;

import com.obvefen.billing.database.UserInfo;
import com.obvefen.forms.database.UserDBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Users and roles of the application's own database.
 */
public class ObvefenSubjectInfoProvider implements SubjectInfoProvider {

    /**
     * The database keeps no other id: the same as getSubjectInfo.
     */
    @Override
    public SubjectInfo getSubjectInfobyObjectId(String domain, String subjectId) {
        return getSubjectInfo(domain, subjectId);
    }

    @Override
    public SubjectInfo getSubjectInfo(String domain, String subjectId) {
        UserInfo user = UserDBUtil.getUser(domain, subjectId);
        // A missing users row gives null, which DefaultSecurityManager turns into an info with a
        // null id.
        return user == null ? null : new ObvefenSubjectInfo(user);
    }

    @Override
    public List<String> getAllRoles(String domain, String letter) {
        return startingWith(UserDBUtil.getRoleIds(domain), letter);
    }

    @Override
    public List<String> getAllUserIds(String domain, String letter) {
        return startingWith(UserDBUtil.getUserIds(domain), letter);
    }

    @Override
    public List<String> getRolesForUser(String domain, String subjectId) {
        // Roles come back ordered by id, with no letter filter.
        return UserDBUtil.getRolesForUser(domain, subjectId);
    }

    @Override
    public List<String> getUserIdsForRole(String domain, String roleId, String letter) {
        return startingWith(UserDBUtil.getUserIdsForRole(domain, roleId), letter);
    }

    @Override
    public List<SubjectInfo> getSubjectInfosForRoles(String domain, List<String> roleIds) {
        List<SubjectInfo> result = new ArrayList<>();
        // Roles are visited in the given order. A user in two of them is added twice, and a member
        // without a users row adds a null.
        for (String roleId : roleIds) {
            for (String userId : UserDBUtil.getUserIdsForRole(domain, roleId)) {
                result.add(getSubjectInfo(domain, userId));
            }
        }
        return result;
    }
}
