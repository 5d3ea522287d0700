package com.obvefen.billing.database;

/**
 * One user row of the application's database.
 */
public class UserInfo {

    /**
     * UserDBUtil.getUser sets these fields directly, taking tenant and userId from its arguments.
     */
    public String tenant;
    public String userId;
    public String firstName;
    public String lastName;
    public String email;
    public String reportsTo;
    public boolean enabled;
}
