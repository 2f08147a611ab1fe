/*
 * Serves the "get_detail_operation" command. After a module-privilege check, it reads one user and
 * a date range from the request, counts that user's rows per template in the view, export and
 * print record tables, and writes one JSON object per template. The three queries share one
 * connection and all feed the templateName field, which gathers every template seen in any table
 * and so decides which rows appear. Templates are then labelled with display names from the
 * reportlet registry, falling back to the last path segment, and sorted by total count descending,
 * with ties broken by name. Both fields are reset at the start of each call and must be filled
 * before the merging loop reads them.
 */
package com.fr.plugin.advancedSysMonitor.service;

import com.fr.base.FRContext;
import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.DialectFactory;
import com.fr.data.core.db.dml.Select;
import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.dml.Where;
import com.fr.fs.control.UserControl;
import com.fr.fs.dao.ReportletEntryDAO;
import com.fr.fs.schedule.entry.ReportletEntry;
import com.fr.fs.web.NoPrivilegeException;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.FRLogger;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.record.DBRecordManager;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 查询指定用户对各报表的查看、导出、打印次数明细
 */
public class FSMonitorModuleGetUserDetailOperationAction extends ActionNoSessionCMD {

    /**
     * Distinct TNAME values in first-seen order across all three queries. Only templates listed
     * here get a row, so a template with print records but no view records still appears, with 0
     * views.
     */
    private ArrayList<String> templateName;
    /**
     * Maps weblet path to display name and is filled from the reportlet registry after the
     * queries. A template absent here is labelled by processTemplateName instead.
     */
    private HashMap<String, String> reportName;

    @Override
    public String getCMD() {  return "get_detail_operation";  }

    @Override
    public void actionCMD(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
        long userID = ServiceUtils.getCurrentUserID(httpServletRequest);
        // The check runs before the writer is created, so a refused caller gets the exception and
        // no JSON body.
        if (!UserControl.getInstance().hasModulePrivilege(userID, 9L)) {
            throw new NoPrivilegeException();
        }

        PrintWriter jsonWriter = WebUtils.createPrintWriter(httpServletResponse);

        //构造数据
        templateName = new ArrayList<String>();
        // getUserDetailOperationTimes appends to templateName, so both collections must be new
        // before the first query runs.
        reportName = new HashMap<String, String>();
        // The parameter is expected as "realname(username)"; splitting on runs of parentheses,
        // keeping the trailing empty piece, puts the username second to last, also when the
        // realname holds parentheses: "Lee (HR)(lee)" gives ["Lee ", "HR", "lee", ""]. With an
        // empty realname, "(admin)" splits to ["", "admin", ""] and still works; a value with no
        // parentheses throws ArrayIndexOutOfBoundsException.
        String[] userParts = WebUtils.getHTTPRequestParameter(httpServletRequest, "user").split("[()]+", -1);
        String userName = userParts[userParts.length - 2];
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Each date must be in yyyy-MM-dd form; otherwise ParseException leaves actionCMD before
        // any connection is opened.
        Date startTime = simpleDateFormat.parse(WebUtils.getHTTPRequestParameter(httpServletRequest, "startTime"));
        Date endTime = simpleDateFormat.parse(WebUtils.getHTTPRequestParameter(httpServletRequest, "endTime"));
        //终止日期的结束时间为该日期的23:59:59
        endTime.setTime(endTime.getTime() + AdvancedSysMonitorFactory.MILLISEC_ONE_DAY - 1);

        //获取数据库connection
        Connection con = DBRecordManager.getDB().createConnection();

        //查询 fr_exerecord 数据表的查看报表次数
        HashMap<String, Integer> resultFromFrExe = getUserDetailOperationTimes(startTime, endTime, userName, con, "fr_exerecord");

        //查询 fr_exprecord 数据表的导出报表次数
        HashMap<String, Integer> resultFromFrExp = getUserDetailOperationTimes(startTime, endTime, userName, con, "fr_exprecord");

        //查询 fr_ptrecord 数据表的打印报表次数
        HashMap<String, Integer> resultFromFrPt = getUserDetailOperationTimes(startTime, endTime, userName, con, "fr_ptrecord");

        // Closed only after all three queries, which share it. Each query closes its own statement
        // and result set.
        DBUtils.closeConnection(con);

        for (ReportletEntry re : ReportletEntryDAO.getInstance().getReports()) {
            reportName.put(re.getWebletPath(), re.getDisplayName());
        }

        // 排序
        List<DetailOperationInfo> list = new ArrayList<DetailOperationInfo>();
        JSONArray jsonArray = new JSONArray();
        // Example: a template with 3 view rows, 1 export row and no print rows gets frExe 3, frExp
        // 1, frP 0 and a total of 4. A table that never saw the template falls back to 0.
        for (int i = 0; i < templateName.size(); i++) {
            int frExe = resultFromFrExe.containsKey(templateName.get(i)) ? resultFromFrExe.get(templateName.get(i)) : 0;
            int frExp = resultFromFrExp.containsKey(templateName.get(i)) ? resultFromFrExp.get(templateName.get(i)) : 0;
            int frP = resultFromFrPt.containsKey(templateName.get(i)) ? resultFromFrPt.get(templateName.get(i)) : 0;
            int totalTimes = frExe + frP + frExp;
            // Registered templates show their display name; others show only the file name, so
            // "sales/q1.cpt" becomes "q1.cpt".
            String name = reportName.containsKey(templateName.get(i)) ? reportName.get(templateName.get(i)) : processTemplateName(templateName.get(i));
            list.add(new DetailOperationInfo(name, frExe, frExp, frP, totalTimes));
        }
        // Sorted before serializing, so the order of the JSON array is the ranking.
        Collections.sort(list, new DetailOperationComparator());

        // 拼装data json
        for (int i = 0; i < list.size(); i++) {
            JSONObject jo = new JSONObject();
            DetailOperationInfo operationInfo = list.get(i);
            jo.put("reportname", operationInfo.getReportName());
            jo.put("querytimes", operationInfo.getViewTimes());
            jo.put("exporttimes", operationInfo.getExportTimes());
            jo.put("printtimes", operationInfo.getPrintTimes());
            jo.put("totaltimes", operationInfo.getTotalTimes());
            jsonArray.put(jo);
        }
        jsonWriter.print(jsonArray);
        jsonWriter.flush();
        jsonWriter.close();
    }

    /**
     * Returns the text after the last slash. A name without a slash comes back whole, and "a/b/"
     * yields "b" because split drops trailing empty pieces.
     */
    private String processTemplateName(String originName) {
        String [] result = originName.split("/");
        return result[result.length-1];
    }

    /**
     * Adds one per matching row, keyed by the raw TNAME column, and records each new name in
     * templateName as a side effect. Any failure before iteration yields an empty map, so that
     * table contributes zeros.
     */
    private HashMap<String, Integer> getUserDetailOperationTimes(Date startTime, Date endTime, String user, Connection con, String table) throws Exception {
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        Select select = getSelectSQL(startTime, endTime, user, con, table);
        // A null Select means dialect generation failed in getSelectSQL, which has already logged
        // it.
        if (select == null) {
            FRLogger.getLogger().info("create select failed");
            return result;
        }

        PreparedStatement preparedStatement;
        try {
            preparedStatement = select.createPreparedStatement(con);
        } catch (SQLException e) {
            return result;
        }

        ResultSet rs = null;
        try {
            rs = preparedStatement.executeQuery();
        } catch (SQLException e) {
            // The finally block below does not cover this path yet, so the statement is closed
            // here before returning.
            try {
                preparedStatement.close();
            } catch (SQLException ex) {
                FRContext.getLogger().error(ex.getMessage(), ex);
            }
            return result;
        }

        try {
            while (rs.next()) {
                String originTemplateName = rs.getString("TNAME");
                // Example: rows a, b, a give {a=2, b=1}.
                if (result.containsKey(originTemplateName)) {
                    int count = result.get(originTemplateName);
                    count += 1;
                    result.put(originTemplateName, count);
                } else {
                    result.put(originTemplateName, 1);
                }
                // Without this check, a template counted in two tables would get two rows.
                if (!templateName.contains(originTemplateName)) {
                    templateName.add(originTemplateName);
                }
            }
        } catch (SQLException e) {
            // Rows read before the error stay counted, and the partial map is returned.
            FRContext.getLogger().log(Level.WARNING ,e.getMessage());
        } finally {
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(preparedStatement);
        }
        return result;
    }

    /**
     * Builds a SELECT on the given table with the logtime bounds and the username filter. Returns
     * null if no dialect can be generated for the connection.
     */
    private Select getSelectSQL(Date startTime, Date endTime, String user, Connection con, String table) {
        Where where = new Where();
        // logtime 介于起止时间之间，且 username 为指定用户
        where.addColumn("logtime", Types.TIMESTAMP, 3, startTime);
        where.addColumn("logtime", Types.TIMESTAMP, 5, endTime);
        where.addColumn("username", Types.VARCHAR, 0, user);
        try {
            return new Select(new Table(table), where, DialectFactory.generateDialect(con));
        } catch (Exception e) {
            FRLogger.getLogger().error("generate dialect failed! : " + e.getMessage(), e);
            return null;
        }
    }


    /**
     * One output row. totalTimes is supplied by the caller, which passes the sum of the three
     * counts.
     */
    private class DetailOperationInfo {
        private String reportName;
        private int viewTimes;
        private int exportTimes;
        private int printTimes;
        private int totalTimes;

        DetailOperationInfo(String reportName, int viewTimes, int exportTimes, int printTimes, int totalTimes) {
            this.reportName = reportName;
            this.viewTimes = viewTimes;
            this.exportTimes = exportTimes;
            this.printTimes = printTimes;
            this.totalTimes = totalTimes;
        }

        public String getReportName() {
            return this.reportName;
        }

        public int getTotalTimes() {
            return this.totalTimes;
        }

        public int getViewTimes() {
            return this.viewTimes;
        }

        public int getExportTimes() {
            return this.exportTimes;
        }

        public int getPrintTimes() {
            return this.printTimes;
        }
    }

    /**
     * Orders rows by total descending. Equal totals fall back to report name under a
     * Chinese-locale Collator, so ties come out in that locale's order.
     */
    private class DetailOperationComparator implements Comparator<DetailOperationInfo> {
        @Override
        public int compare(DetailOperationInfo o1, DetailOperationInfo o2) {
            try {
                // Example: totals 5 and 3 give difference = 2, so o1 sorts first.
                long difference = o1.getTotalTimes() - o2.getTotalTimes();
                if (difference > 0) {
                    return -1;
                } else if (difference < 0) {
                    return 1;
                } else {
                    // Example: two reports that both total 4 are ordered by collator.compare on
                    // their names alone.
                    Collator collator = Collator.getInstance(Locale.CHINESE);
                    return collator.compare(o1.getReportName(), o2.getReportName());
                }
            } catch (Exception e) {
                // After logging, execution falls through to return 0, so the pair is treated as
                // equal.
                FRLogger.getLogger().error(e.getMessage());
            }
            return 0;
        }
    }
}
