package com.fr.web.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in of the report platform's API: runs the action whose cmd the request names; an unknown
 * cmd answers 404.
 */
public class WebActionsDispatcher {

    public static void dealForActionNoSessionIDCMD(HttpServletRequest req, HttpServletResponse res, ActionNoSessionCMD[] actions) throws Exception {
        String cmd = req.getParameter("cmd");
        for (ActionNoSessionCMD action : actions) {
            if (action.getCMD().equals(cmd)) {
                action.actionCMD(req, res);
                return;
            }
        }
        res.sendError(HttpServletResponse.SC_NOT_FOUND, "unknown cmd: " + cmd);
    }
}
