/*
 * Mutable holder that Gson fills from the account answer; any field the answer lacks stays null.
 */
package com.norletor.smartid.client;

/**
 * The account of a token, as the identity server's /api/account answers it (Gson fields).
 */
public class UserInfo {
    public String id;
    public String name;
    public String givenName;
    public String familyName;
    public String email;
    /**
     * URL of the user's picture.
     */
    public String picture;
}
