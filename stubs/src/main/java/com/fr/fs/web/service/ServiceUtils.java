package com.fr.fs.web.service;

import com.fr.data.core.db.DBUtils;
import com.fr.fs.control.UserControl;
import com.fr.privilege.PrivilegeManager;
import com.fr.record.DBRecordManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in of the report platform's API: sign-in, a plain stand-in with no passwords. The request
 * parameter fr_username names the user: the root manager's name gives the root manager's id, a
 * FR_T_USER name gives that user's ID, anything else gives the id of a visitor not signed in.
 */
public class ServiceUtils {

    public static long getCurrentUserID(HttpServletRequest req) throws Exception {
        String name = req.getParameter("fr_username");
        if (name == null) {
            return UserControl.UNSIGNED_ID;
        }
        if (name.equals(PrivilegeManager.getProviderInstance().getRootManagerName())) {
            return UserControl.ROOT_MANAGER_ID;
        }
        Connection con = DBRecordManager.getDB().createConnection();
        try {
            PreparedStatement ps = con.prepareStatement("SELECT ID FROM FR_T_USER WHERE USERNAME = ?");
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getLong(1) : UserControl.UNSIGNED_ID;
        } finally {
            DBUtils.closeConnection(con);
        }
    }
}
