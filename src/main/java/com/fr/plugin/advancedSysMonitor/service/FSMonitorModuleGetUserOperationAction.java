/*
 * Serves the "get_user_operation" command. After a module-privilege check, it takes a
 * comma-separated list of "realname(username)" labels, or every allowed label when none is given,
 * and reports how many view, export and print records each listed user has in a date range. A
 * label is kept only when it appears exactly in the list built by getAllUserNameList, and the
 * username is then pulled out from its parentheses. The three record tables are counted per
 * username for all users in the range on one shared connection, and only the selected names are
 * looked up afterwards. Rows are sorted by total descending, ties by label, and numbered from 1 in
 * the JSON output.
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
import com.fr.fs.web.NoPrivilegeException;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.FRLogger;
import com.fr.general.privilege.PrivilegeConstants;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.privilege.PrivilegeManager;
import com.fr.record.DBRecordManager;
import com.fr.stable.StringUtils;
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
import java.util.Arrays;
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
 * 查询各用户查看、导出、打印报表的次数
 */
public class FSMonitorModuleGetUserOperationAction extends ActionNoSessionCMD {
    @Override
    public String getCMD() {
        return "get_user_operation";
    }

    @Override
    public void actionCMD(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
        long userID = ServiceUtils.getCurrentUserID(httpServletRequest);
        if (!UserControl.getInstance().hasModulePrivilege(userID, 9L)) {
            throw new NoPrivilegeException();
        }

        PrintWriter jsonWriter = WebUtils.createPrintWriter(httpServletResponse);

        //构造数据
        String webUserName = WebUtils.getHTTPRequestParameter(httpServletRequest, "user");
        // An empty or missing parameter gives no names; the check further down replaces them with
        // every user.
        String[] user = StringUtils.isEmpty(webUserName) ? new String[0] : webUserName.split(",");

        //全部用户名列表（包括未登录用户与超级管理员,且带有realName）
        String[] allUserName = getAllUserNameList(userID);

        if (StringUtils.isEmpty(webUserName)) {
            user = allUserName;
        }

        //截取掉realName, 只保留username
        String[] userName = new String[user.length];
        for (int i = 0; i < user.length; i++) {
            // Matches the whole label exactly, realname included, so "(a)" does not select user
            // A(a).
            if (Arrays.asList(allUserName).contains(user[i])) {
                // "realname(username)" splits on runs of parentheses, keeping the trailing empty
                // piece, to ["realname", "username", ""]; "(root)" gives ["", "root", ""] and
                // "Lee (HR)(lee)" gives ["Lee ", "HR", "lee", ""], so the username is second to last.
                String[] userParts = user[i].split("[()]+", -1);
                userName[i] = userParts[userParts.length - 2];
            }
        }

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
        HashMap<String, Integer> resultFromFrExe = getUserOperationTimes(startTime, endTime, con, "fr_exerecord");

        //查询 fr_exprecord 数据表的导出报表次数
        HashMap<String, Integer> resultFromFrExp = getUserOperationTimes(startTime, endTime, con, "fr_exprecord");

        //查询 fr_ptrecord 数据表的打印报表次数
        HashMap<String, Integer> resultFromFrPt = getUserOperationTimes(startTime, endTime, con, "fr_ptrecord");

        // Closed only after all three queries, which share it. Each query closes its own statement
        // and result set.
        DBUtils.closeConnection(con);

        // 排序
        List<UserOperationInfo> list = new ArrayList<UserOperationInfo>();
        JSONArray jsonArray = new JSONArray();
        // Nothing removes duplicates from user, so a repeated label in the parameter yields
        // repeated identical rows.
        for (int i = 0; i < userName.length; i++) {
            if (!StringUtils.isEmpty(userName[i])) {
                int frExe = resultFromFrExe.containsKey(userName[i]) ? resultFromFrExe.get(userName[i]) : 0;
                int frExp = resultFromFrExp.containsKey(userName[i]) ? resultFromFrExp.get(userName[i]) : 0;
                int frP = resultFromFrPt.containsKey(userName[i]) ? resultFromFrPt.get(userName[i]) : 0;
                // The row keeps the full label rather than the bare username, so both the output
                // and the tie-break use "realname(username)".
                list.add(new UserOperationInfo(user[i], frExe, frExp, frP, frExe + frP + frExp));
            }
        }
        Collections.sort(list, new UserOperationComparator());

        // 拼装data json
        for (int i = 0; i < list.size(); i++) {
            JSONObject jo = new JSONObject();
            UserOperationInfo operationInfo = list.get(i);
            // Position after sorting, starting at 1, so it reads as a rank.
            jo.put("number", i+1);
            jo.put("username", operationInfo.getUserName());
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
     * Returns the labels of the users found for userID, followed by two extra slots: the root
     * manager, then the not-logged-in user, both with an empty realname. Example: 3 users give
     * length 5, with the root label at index 3 and the not-logged-in label at index 4.
     */
    private String[] getAllUserNameList(long userID) throws Exception {
        List<User> allUser =  UserControl.getInstance().findAllAuthUser(userID);
        String[] userName = new String[allUser.size()+2];
        for (int i = 0; i < allUser.size(); i++) {
            userName[i] = allUser.get(i).getRealname() + "(" + allUser.get(i).getUsername() + ")";
        }
        userName[allUser.size()] = "(" + PrivilegeManager.getProviderInstance().getRootManagerName() + ")";
        userName[allUser.size() + 1] = "(" + PrivilegeConstants.USER_UNLOGIN + ")";
        return userName;
    }

    /**
     * Adds one per matching row, keyed by the username column. An error before iteration yields an
     * empty map, so that table adds zeros for everyone.
     */
    private HashMap<String, Integer> getUserOperationTimes(Date startTime, Date endTime, Connection con, String table) throws Exception {
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        Select select = getSelectSQL(startTime, endTime, con, table);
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
            // The finally block below does not cover this path, so the statement is closed here.
            try {
                preparedStatement.close();
            } catch (SQLException ex) {
                FRContext.getLogger().error(ex.getMessage(), ex);
            }
            return result;
        }

        try {
            while (rs.next()) {
                String userName = rs.getString("username");
                // Example: rows a, b, a give {a=2, b=1}.
                if (result.containsKey(userName)) {
                    int count = result.get(userName);
                    count += 1;
                    result.put(userName, count);
                } else {
                    result.put(userName, 1);
                }
            }
        } catch (SQLException e) {
            // Counts read before the failure are kept and returned.
            FRContext.getLogger().log(Level.WARNING ,e.getMessage());
        } finally {
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(preparedStatement);
        }
        return result;
    }

    /**
     * Builds a SELECT on the table bounded by logtime only. Returns null when no dialect can be
     * generated for the connection.
     */
    private Select getSelectSQL(Date startTime, Date endTime, Connection con, String table) {
        Where where = new Where();
        // logtime 介于起止时间之间
        where.addColumn("logtime", Types.TIMESTAMP, 3, startTime);
        where.addColumn("logtime", Types.TIMESTAMP, 5, endTime);
        try {
            return new Select(new Table(table), where, DialectFactory.generateDialect(con));
        } catch (Exception e) {
            FRLogger.getLogger().error("generate dialect failed! : " + e.getMessage(), e);
            return null;
        }
    }


    /**
     * One output row. totalTimes is passed in as the sum of the three counts.
     */
    private class UserOperationInfo {
        private String userName;
        private int viewTimes;
        private int exportTimes;
        private int printTimes;
        private int totalTimes;

        UserOperationInfo(String userName, int viewTimes, int exportTimes, int printTimes, int totalTimes) {
            this.userName = userName;
            this.viewTimes = viewTimes;
            this.exportTimes = exportTimes;
            this.printTimes = printTimes;
            this.totalTimes = totalTimes;
        }

        public String getUserName() {
            return this.userName;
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
     * Sorts by total descending. Equal totals compare the labels with a Chinese-locale Collator.
     */
    private class UserOperationComparator implements Comparator<UserOperationInfo> {
        @Override
        public int compare(UserOperationInfo o1, UserOperationInfo o2) {
            try {
                // Example: totals 2 and 7 give difference -5, so o1 sorts after o2.
                long difference = o1.getTotalTimes() - o2.getTotalTimes();
                if (difference > 0) {
                    return -1;
                } else if (difference < 0) {
                    return 1;
                } else {
                    Collator collator = Collator.getInstance(Locale.CHINESE);
                    return collator.compare(o1.getUserName(), o2.getUserName());
                }
            } catch (Exception e) {
                FRLogger.getLogger().error(e.getMessage());
            }
            // Reached only after an exception is logged, which makes the pair compare as equal.
            return 0;
        }
    }
}
