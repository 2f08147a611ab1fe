package com.fr.fs.control;

import com.fr.data.core.db.DBUtils;
import com.fr.fs.base.entity.User;
import com.fr.record.DBRecordManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in of the report platform's API: the platform's users, read from FR_T_USER. The root
 * manager manages every user and alone holds module privileges; the stand-in keeps no grants.
 */
public class UserControl {

    /**
     * The ids that sign-in gives to the root manager and to a visitor who is not signed in.
     */
    public static final long ROOT_MANAGER_ID = -999L;
    public static final long UNSIGNED_ID = -1L;

    private static final UserControl INSTANCE = new UserControl();

    public static UserControl getInstance() {
        return INSTANCE;
    }

    public List<User> findAllUser() throws Exception {
        List<User> users = new ArrayList<User>();
        Connection con = DBRecordManager.getDB().createConnection();
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT USERNAME, REALNAME FROM FR_T_USER ORDER BY ID");
            while (rs.next()) {
                users.add(new User(rs.getString("USERNAME"), rs.getString("REALNAME")));
            }
        } finally {
            DBUtils.closeConnection(con);
        }
        return users;
    }

    public List<User> findAllAuthUser(long userID) throws Exception {
        return userID == ROOT_MANAGER_ID ? findAllUser() : Collections.<User>emptyList();
    }

    public boolean hasModulePrivilege(long userID, long moduleID) {
        return userID == ROOT_MANAGER_ID;
    }
}
