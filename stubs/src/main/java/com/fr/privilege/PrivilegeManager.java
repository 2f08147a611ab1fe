package com.fr.privilege;

/**
 * Stand-in of the report platform's API: the privilege provider, here only the root manager's
 * name, set by the system property fr.root (default admin).
 */
public class PrivilegeManager {

    private static final PrivilegeManager INSTANCE = new PrivilegeManager();

    public static PrivilegeManager getProviderInstance() {
        return INSTANCE;
    }

    public String getRootManagerName() {
        return System.getProperty("fr.root", "admin");
    }
}
