package com.fr.fs.web.service;

import com.fr.fs.control.UserControl;
import com.fr.privilege.base.PrivilegeVote;
import com.fr.stable.fun.Service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in of the report platform's API: a service behind sign-in; its vote permits a signed-in
 * user.
 */
public abstract class AbstractFSAuthService implements Service {

    protected PrivilegeVote getFSVote(HttpServletRequest req, HttpServletResponse res) throws Exception {
        return ServiceUtils.getCurrentUserID(req) == UserControl.UNSIGNED_ID ? PrivilegeVote.DENIED : PrivilegeVote.PERMITTED;
    }
}
