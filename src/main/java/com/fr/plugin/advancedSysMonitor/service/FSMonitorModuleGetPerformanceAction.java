/*
 * Answers the get_performance command with a JSON object holding a per-request detail list and a
 * per-template summary for a date range. Rows are read from the view record table and the export
 * record table, each only when the category parameter contains that table's type code. The
 * collected rows are sorted by log time and turned into detail JSON, and at the same pass they are
 * grouped by template path into summary records. The summaries are then sorted by display name and
 * written out with averages. The template list, user list and row list are kept in instance fields
 * so the inner classes' getters can read them.
 */
package com.fr.plugin.advancedSysMonitor.service;

import com.fr.base.FRContext;
import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.DialectFactory;
import com.fr.data.core.db.dml.Select;
import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.dml.Where;
import com.fr.fs.base.entity.User;
import com.fr.fs.control.UserControl;
import com.fr.fs.dao.ReportletEntryDAO;
import com.fr.fs.schedule.entry.ReportletEntry;
import com.fr.fs.web.NoPrivilegeException;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.ComparatorUtils;
import com.fr.general.FRLogger;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.record.DBRecordManager;
import com.fr.stable.StringUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 服务器模块，获取报表性能Action
 **/
public class FSMonitorModuleGetPerformanceAction extends ActionNoSessionCMD {

    /**
     * Reloaded on each request and searched by PerformanceBriefInfo.getTemplateName to turn a path
     * into a display name.
     */
    private List<ReportletEntry> allTemplate;
    /**
     * Reloaded on each request and searched by PerformanceDetailInfo.getUsrName to attach real
     * names.
     */
    private List<User> allUser;
    /**
     * Replaced with a new list on each request; getPerformanceInfo fills it and
     * processPerformanceDetailInfo reads it.
     */
    private List<PerformanceDetailInfo> performanceDetailInfos;

    @Override
    public String getCMD() {
        return "get_performance";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The privilege check runs before any parameter is read; a user without module 9 gets
        // NoPrivilegeException and no output.
        long userID = ServiceUtils.getCurrentUserID(req);
        // 9: 模块权限编号
        if (!UserControl.getInstance().hasModulePrivilege(userID, 9L)) {
            throw new NoPrivilegeException();
        }
        PrintWriter writer = WebUtils.createPrintWriter(res);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        //获得查询中的起始时间点，终止时间点，和查询的操作类型
        String category = WebUtils.getHTTPRequestParameter(req, "category");
        // Both dates must be in the day format; a missing or malformed value makes parse throw,
        // which ends the request.
        Date startTime = df.parse(WebUtils.getHTTPRequestParameter(req, "startTime"));
        Date endTime = df.parse(WebUtils.getHTTPRequestParameter(req, "endTime"));

        //终止日期末尾是“00:00:00”,所以需要加上一天的毫秒数减一
        endTime.setTime(endTime.getTime() + AdvancedSysMonitorFactory.MILLISEC_ONE_DAY - 1);

        // An empty category falls back to view records only; because the checks below use
        // contains, a value such as "view,export" selects both tables.
        if (StringUtils.isEmpty(category)) {
            category = AdvancedSysMonitorFactory.OPERATION_TYPE_VIEW;
        }

        // One connection serves both table queries and is closed once they finish.
        Connection conn = DBRecordManager.getDB().createConnection();
        allTemplate = ReportletEntryDAO.getInstance().findAll();
        allUser = UserControl.getInstance().findAllUser();

        performanceDetailInfos = new ArrayList<PerformanceDetailInfo>();
        List<PerformanceBriefInfo> performanceBriefInfos = new ArrayList<PerformanceBriefInfo>();
        List<String> templatePathList = new ArrayList<String>();

        JSONArray performances = JSONArray.create();
        JSONArray infos = JSONArray.create();

        JSONObject jo = JSONObject.create();

        // 首先获取性能分析详细信息
        getPerformanceInfo(startTime, endTime, category.contains(AdvancedSysMonitorFactory.OPERATION_TYPE_VIEW), conn, "fr_exerecord");
        getPerformanceInfo(startTime, endTime, category.contains(AdvancedSysMonitorFactory.OPERATION_TYPE_EXPORT), conn, "fr_exprecord");
        DBUtils.closeConnection(conn);

        // Sorting by log time here fixes the detail output order and the order in which templates
        // are first met, which is the summary's initial order.
        Collections.sort(performanceDetailInfos, new PerformanceDetailComparator());

        // 处理详细信息并且获得简单信息
        processPerformanceDetailInfo(templatePathList, performanceBriefInfos, performances);

        // Summaries are re-sorted by display name, so the output order is alphabetical rather than
        // by first view.
        Collections.sort(performanceBriefInfos,new PerformanceBriefComparator());

        // 处理简单信息
        processPerformanceBriefInfo(performanceBriefInfos, infos);

        jo.put("detail", performances);
        jo.put("brief", infos);
        writer.print(jo);
        writer.flush();

        writer.close();
    }

    /**
     * Orders rows by ascending view time; if reading or comparing throws, for example on a null
     * time, the error is logged and the pair counts as equal.
     */
    private class PerformanceDetailComparator implements Comparator<PerformanceDetailInfo> {
        @Override
        public int compare(PerformanceDetailInfo o1, PerformanceDetailInfo o2) {
            try {
                Date logTime1 = o1.getViewTime();
                Timestamp logTime2 = o2.getViewTime();
                if (logTime1.equals(logTime2)) {
                    return 0;
                } else if (!logTime1.before(logTime2)) {
                    return 1;
                } else {
                    return -1;
                }
            } catch (Exception e) {
                FRLogger.getLogger().error(e.getMessage());
            }
            return 0;
        }
    }

    /**
     * Orders summaries by template display name using a Chinese-locale Collator; the raw
     * comparison result is reduced to -1, 0 or 1, and exceptions are logged and treated as equal.
     */
    private class PerformanceBriefComparator implements Comparator<PerformanceBriefInfo> {
        @Override
        public int compare(PerformanceBriefInfo o1, PerformanceBriefInfo o2) {
            try {
                String templateName1 = o1.getTemplateName();
                String templateName2 = o2.getTemplateName();
                Collator instance = Collator.getInstance(Locale.CHINESE);
                int compare = instance.compare(templateName1, templateName2);
                if (compare > 0) {
                    return 1;
                } else if (compare < 0) {
                    return -1;
                } else {
                    return 0;
                }
            } catch (Exception e) {
                FRLogger.getLogger().error(e.getMessage());
            }
            return 0;
        }
    }

    /**
     * templatePathList and performanceBriefInfos are kept in step, so a path's index in the first
     * is its summary's index in the second. Example: two views of a.cpt taking 120 and 80 with
     * memory 2048 and 4096 give count 2, longest 120, shortest 80, time sum 200 and memory sum
     * 6144.
     */
    private void processPerformanceDetailInfo(List<String> templatePathList, List<PerformanceBriefInfo> performanceBriefInfos, JSONArray performances) throws Exception {
        PerformanceDetailInfo performanceDetailInfo;
        PerformanceBriefInfo briefInfo;
        for (int i = 0; i < performanceDetailInfos.size(); i++) {
            performanceDetailInfo = performanceDetailInfos.get(i);
            JSONObject jo = JSONObject.create();

            if (!templatePathList.contains(performanceDetailInfo.getTemplatePath())) {
                templatePathList.add(performanceDetailInfo.getTemplatePath());

                // The first row for a path seeds longest, shortest and the time sum with its
                // elapsed time and the memory sum with its memory; the empty name is replaced when
                // getTemplateName is called.
                performanceBriefInfos.add(new PerformanceBriefInfo("", performanceDetailInfo.getTemplatePath(), performanceDetailInfo.getElapsedTime(), performanceDetailInfo.getElapsedTime(),
                        performanceDetailInfo.getElapsedTime(), performanceDetailInfo.getOccupyMem(), 1));
            } else {
                briefInfo = performanceBriefInfos.get(templatePathList.indexOf(performanceDetailInfo.getTemplatePath()));
                // A later row counts as a view when either of its measures is non-negative; -1
                // marks a missing measure.
                if (performanceDetailInfo.getElapsedTime() >= 0 || performanceDetailInfo.getOccupyMem() >= 0) {
                    briefInfo.viewTimes++;
                }
                if (performanceDetailInfo.getElapsedTime() > briefInfo.getLongestTime()) {
                    briefInfo.longestTime = performanceDetailInfo.getElapsedTime();
                }
                if (performanceDetailInfo.getElapsedTime() < briefInfo.getShortestTime()) {
                    briefInfo.shortestTime = performanceDetailInfo.getElapsedTime();
                }
                // Negative sentinels are kept out of the sums, while longest and shortest above
                // compare the raw value.
                if (performanceDetailInfo.getElapsedTime() >= 0) {
                    briefInfo.sumTime = briefInfo.sumTime + performanceDetailInfo.getElapsedTime();
                }
                if (performanceDetailInfo.getOccupyMem() >= 0) {
                    briefInfo.sumMem = briefInfo.sumMem + performanceDetailInfo.getOccupyMem();
                }
            }
            // The view time is formatted to the second for display; a null time would make format
            // throw.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = df.format(performanceDetailInfo.getViewTime());
            jo.put("path", performanceDetailInfo.getTemplatePath());
            jo.put("username", performanceDetailInfo.getUsrName());
            jo.put("queryIP", performanceDetailInfo.getViewIP());
            jo.put("querytime", time);
            jo.put("duration", performanceDetailInfo.getElapsedTime());
            // Memory is reported after integer division by 1024.
            jo.put("memoccupancy", performanceDetailInfo.getOccupyMem() / AdvancedSysMonitorFactory.MEMORY_OCCUPY_KB);
            performances.put(jo);
        }
    }

    /**
     * Writes one JSON entry per summary in its current sorted order.
     */
    private void processPerformanceBriefInfo(List<PerformanceBriefInfo> performanceBriefInfos, JSONArray infos) throws Exception {
        PerformanceBriefInfo performanceBriefInfo;
        for (int i = 0; i < performanceBriefInfos.size(); i++) {
            performanceBriefInfo = performanceBriefInfos.get(i);
            JSONObject jo = JSONObject.create();
            jo.put("templatename", performanceBriefInfo.getTemplateName());
            jo.put("path", performanceBriefInfo.getTemplatePath());
            jo.put("longest_restime", performanceBriefInfo.getLongestTime());
            jo.put("shortest_restime", performanceBriefInfo.getShortestTime());
            // Averages use integer division by the view count, so sums of 200 over 2 views give
            // 100, and 6144 memory over 2 views gives 3 after dividing by 1024.
            jo.put("avgduration", performanceBriefInfo.getSumTime() / performanceBriefInfo.getViewTimes());
            jo.put("avgmemory", performanceBriefInfo.getSumMem() / performanceBriefInfo.getViewTimes() / AdvancedSysMonitorFactory.MEMORY_OCCUPY_KB);
            infos.put(jo);
        }
    }

    /**
     * Appends this table's rows within the time range to performanceDetailInfos. It returns
     * without adding anything when isNeed is false, when the query cannot be built or prepared, or
     * when it fails to run.
     */
    private void getPerformanceInfo(Date startTime, Date endTime, boolean isNeed, Connection conn, String tablename) {
        if (!isNeed) {
            return;
        }
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        // A null Select means the SQL dialect could not be determined for the connection; the
        // table is then skipped.
        Select sl = getSelectSQL(startTime, endTime, conn, tablename);
        if (sl == null) {
            FRLogger.getLogger().info("create select failed");
            return;
        } else {
            try {
                pstmt = sl.createPreparedStatement(conn);
            } catch (SQLException e) {
                return;
            }
        }
        try {
            // When execution fails the statement is closed here, since the finally block below is
            // only reached once a result set exists.
            rs = pstmt.executeQuery();
        } catch (SQLException e) {
            try {
                pstmt.close();
            } catch (SQLException e1) {
                FRContext.getLogger().error(e1.getMessage(), e1);
            }
            return;
        }
        try {
            while (rs.next()) {
                // -1 stands for a measure the table does not record and is filtered out when
                // summaries are built.
                int eleTime = -1;
                long occuMem = -1;
                // Rows from the print record table keep both sentinels; other tables supply TIME
                // and MEMORY.
                if (!ComparatorUtils.equals(tablename, "fr_ptrecord")) { // print 无法记录性能参数
                    eleTime = rs.getInt("TIME");
                    occuMem = rs.getLong("MEMORY");
                }
                performanceDetailInfos.add(new PerformanceDetailInfo(
                        rs.getString("TNAME"),
                        rs.getString("USERNAME"),
                        rs.getString("IP"),
                        rs.getTimestamp("LOGTIME"),
                        eleTime,
                        occuMem));
            }
        } catch (SQLException e) {
            // A failure while reading rows keeps those already added; the result set and statement
            // are still closed in finally.
            FRContext.getLogger().log(Level.WARNING, e.getMessage());
        } finally {
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(pstmt);
        }
    }

    /**
     * Builds a select over the whole table, filtered on the log time column between the two
     * instants, both ends inclusive.
     */
    private Select getSelectSQL(Date startTime, Date endTime, Connection conn, String tablename) {
        Where where = new Where();
        //设置起始时间点 (3: 大于等于)
        where.addColumn(AdvancedSysMonitorFactory.COLUMN_NAME_LOGTIME, Types.TIMESTAMP, 3, startTime);
        //设置终止时间点 (5: 小于等于)
        where.addColumn(AdvancedSysMonitorFactory.COLUMN_NAME_LOGTIME, Types.TIMESTAMP, 5, endTime);

        Table table = new Table(tablename);
        try {
            // Returns null when the dialect cannot be generated from the connection, and the
            // caller treats that as a skipped table.
            return new Select(table, where, DialectFactory.generateDialect(conn));
        } catch (Exception e) {
            FRLogger.getLogger().error("generate dialect failed! : " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * One record row: template path, login name, client IP, log time, elapsed time and memory,
     * with -1 for a measure that is absent.
     */
    private class PerformanceDetailInfo {
        private String templatePath;
        private String usrName;
        private String viewIP;
        private Timestamp viewTime;
        private int elapsedTime;
        private long occupyMem;

        PerformanceDetailInfo(String templatePath, String usrName, String viewIP, Timestamp viewTime, int elapsedTime, long occupyMem) {
            this.templatePath = templatePath;
            this.usrName = usrName;
            this.viewIP = viewIP;
            this.viewTime = viewTime;
            this.elapsedTime = elapsedTime;
            this.occupyMem = occupyMem;
        }

        public String getTemplatePath() {
            return templatePath;
        }

        /**
         * Looks up the login name in allUser. If the user found, or a blank User when none
         * matches, has a non-null real name, the result is "realname(username)", otherwise
         * "(username)". The result is also written back into usrName.
         */
        public String getUsrName() {
            User user = new User();
            for (int i = 0; i < allUser.size(); i++) {
                if (allUser.get(i).getUsername().equals(usrName)) {
                    user = allUser.get(i);
                    break;
                }
            }
            usrName = "(" + usrName + ")";
            if (user.getRealname() != null) {
                usrName = user.getRealname() + usrName;
            }
            return usrName;
        }

        public String getViewIP() {
            return viewIP;
        }

        public Timestamp getViewTime() {
            return viewTime;
        }

        public int getElapsedTime() {
            return elapsedTime;
        }

        public long getOccupyMem() {
            return occupyMem;
        }
    }

    /**
     * Per-template aggregate built from the sorted rows; processPerformanceDetailInfo updates its
     * fields directly rather than through setters.
     */
    private class PerformanceBriefInfo {
        private String templateName;
        private String templatePath;
        private int longestTime;
        private int shortestTime;
        private int sumTime;
        private long sumMem;
        private int viewTimes;

        PerformanceBriefInfo(String templateName, String templatePath, int longestTime, int shortestTime, int sumTime, long sumMem, int viewTimes) {
            this.templateName = templateName;
            this.templatePath = templatePath;
            this.longestTime = longestTime;
            this.shortestTime = shortestTime;
            this.sumTime = sumTime;
            this.sumMem = sumMem;
            this.viewTimes = viewTimes;
        }

        /**
         * Starts from the last path segment, so "reports/sales.cpt" becomes "sales.cpt", then
         * replaces it with the display name of the first template whose weblet path equals the
         * full path.
         */
        public String getTemplateName() {
            this.templateName = templatePath.substring((templatePath.lastIndexOf("/") + 1), templatePath.length());
            // TODO 重复利用性能稍差
            for (int i = 0; i < allTemplate.size(); i++) {
                // The search is linear over all templates on every call, and the comparator calls
                // this method for each comparison.
                if (allTemplate.get(i).getWebletPath().equals(templatePath)) {
                    templateName = allTemplate.get(i).getDisplayName();
                    break;
                }
            }
            return templateName;
        }

        public String getTemplatePath() {
            return templatePath;
        }

        public int getLongestTime() {
            return longestTime;
        }

        public int getShortestTime() {
            return shortestTime;
        }

        public int getSumTime() {
            return sumTime;
        }

        public long getSumMem() {
            return sumMem;
        }

        public int getViewTimes() {
            return viewTimes;
        }
    }
}
