package com.obvefen.security;

import com.obvefen.billing.database.UserInfo;

/**
 * SubjectInfo of a user row of the application's database.
 */
public class ObvefenSubjectInfo extends DefaultSubjectInfo {

    /**
     * Copies the row's fields once; later changes to the UserInfo are not seen.
     */
    public ObvefenSubjectInfo(UserInfo user) {
        super(user.tenant, user.userId);
        setFirstName(user.firstName);
        setLastName(user.lastName);
        setEmail(user.email);
        setReportsTo(user.reportsTo);
        setEnabled(user.enabled);
    }
}
