package com.fr.general.privilege;

/**
 * Stand-in of the report platform's API: privilege constants.
 */
public class PrivilegeConstants {

    /**
     * The name the access records carry for a visitor who was not signed in.
     */
    public static final String USER_UNLOGIN = "unlogin";
}
