package com.fr.fs.dao;

import com.fr.data.core.db.DBUtils;
import com.fr.fs.schedule.entry.ReportletEntry;
import com.fr.record.DBRecordManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the report platform's API: the registered reports, read from FR_T_REPORTLETENTRY.
 */
public class ReportletEntryDAO {

    private static final ReportletEntryDAO INSTANCE = new ReportletEntryDAO();

    public static ReportletEntryDAO getInstance() {
        return INSTANCE;
    }

    public List<ReportletEntry> findAll() throws Exception {
        List<ReportletEntry> entries = new ArrayList<ReportletEntry>();
        Connection con = DBRecordManager.getDB().createConnection();
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT DISPLAYNAME, REPORTLETPATH FROM FR_T_REPORTLETENTRY ORDER BY ID");
            while (rs.next()) {
                entries.add(new ReportletEntry(rs.getString("DISPLAYNAME"), rs.getString("REPORTLETPATH")));
            }
        } finally {
            DBUtils.closeConnection(con);
        }
        return entries;
    }

    public List<ReportletEntry> getReports() throws Exception {
        return findAll();
    }
}
