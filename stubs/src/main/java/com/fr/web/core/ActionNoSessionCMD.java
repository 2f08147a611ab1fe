package com.fr.web.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in of the report platform's API: an action picked by the request's cmd.
 */
public abstract class ActionNoSessionCMD {

    public abstract String getCMD();

    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
    }
}
