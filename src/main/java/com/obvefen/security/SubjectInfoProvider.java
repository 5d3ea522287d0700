package com.obvefen.security;

import java.util.List;

/**
 * Reads users and roles of a tenant (the domain) from a user store. A user that is not found
 * gives null.
 */
public interface SubjectInfoProvider {

    /**
     * ObvefenSubjectInfoProvider keeps no separate object id and answers as getSubjectInfo does.
     */
    SubjectInfo getSubjectInfobyObjectId(String domain, String subjectId) throws Exception;

    SubjectInfo getSubjectInfo(String domain, String subjectId) throws Exception;

    /**
     * Ids of the roles that start with letter; all of them when letter is blank.
     */
    List<String> getAllRoles(String domain, String letter) throws Exception;

    /**
     * Ids of the users that start with letter; all of them when letter is blank.
     */
    List<String> getAllUserIds(String domain, String letter) throws Exception;

    List<String> getRolesForUser(String domain, String subjectId) throws Exception;

    /**
     * letter filters the user ids as in getAllUserIds.
     */
    List<String> getUserIdsForRole(String domain, String roleId, String letter) throws Exception;

    /**
     * A role with no users adds nothing to the result.
     */
    List<SubjectInfo> getSubjectInfosForRoles(String domain, List<String> roleIds) throws Exception;
}
