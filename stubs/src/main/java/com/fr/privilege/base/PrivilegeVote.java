package com.fr.privilege.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in of the report platform's API: the outcome of a privilege check; a denied vote answers
 * 401.
 */
public enum PrivilegeVote {
    PERMITTED, DENIED;

    public boolean isPermitted() {
        return this == PERMITTED;
    }

    public void action(HttpServletRequest req, HttpServletResponse res) throws Exception {
        if (this == DENIED) {
            res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "not signed in");
        }
    }
}
