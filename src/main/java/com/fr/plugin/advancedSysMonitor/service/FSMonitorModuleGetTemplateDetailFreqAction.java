/*
 * Serves a request for every access record of one template within a date range, as a JSON array
 * sorted by time. actionCMD checks the caller's module privilege and parses the date range. It
 * then calls getTemplateDetailFrequency once for each of three record tables on one shared
 * connection, and each call builds its query through getSelectSQL and appends one
 * TemplateDetailFreqInfo per row to the templateDetailFreq field. allUser must be loaded before
 * any row is read, because the TemplateDetailFreqInfo constructor looks up real names in it. After
 * the last table is read the connection is closed, the list is sorted by
 * TemplateDetailFreqComparator and each entry is written as one JSON object.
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
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取模板的访问明细
 */
public class FSMonitorModuleGetTemplateDetailFreqAction extends ActionNoSessionCMD {
    /**
     * Rows gathered from all three tables for the current request; actionCMD replaces it with a
     * new list at the start of each call and getTemplateDetailFrequency appends to it.
     */
    private List<TemplateDetailFreqInfo> templateDetailFreq;
    /**
     * Loaded by actionCMD before any query so the TemplateDetailFreqInfo constructor can turn a
     * login name into a display name.
     */
    private List<User> allUser;

    public String getCMD() {
        return "get_detail_freq";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        long currentUserId = ServiceUtils.getCurrentUserID(req);
        // Callers without the module privilege checked here get NoPrivilegeException and no
        // output.
        if (!UserControl.getInstance().hasModulePrivilege(currentUserId,9L)) {
            throw new NoPrivilegeException();
        }
        PrintWriter writer = WebUtils.createPrintWriter(res);
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
        String templatePath=WebUtils.getHTTPRequestParameter(req,"templatePath");
        // Both dates are parsed at midnight with the yyyy-MM-dd pattern; a missing or malformed
        // value makes parse throw before any database work.
        Date startTime=sdf.parse(WebUtils.getHTTPRequestParameter(req, "startTime"));
        Date endTime=sdf.parse(WebUtils.getHTTPRequestParameter(req,"endTime"));
        // endTime 精确到时分秒
        endTime.setTime(endTime.getTime()+AdvancedSysMonitorFactory.MILLISEC_ONE_DAY-1);
        // One connection is shared by the three queries below and is closed only after the last
        // one.
        Connection con= DBRecordManager.getDB().createConnection();

        allUser=UserControl.getInstance().findAllUser();
        templateDetailFreq=new ArrayList<TemplateDetailFreqInfo>();
        // Each table read tags its rows with the operation label that AdvancedSysMonitorFactory
        // returns for that table name, so the merged list mixes all three kinds of record.
        this.getTemplateDetailFrequency(startTime,endTime,templatePath,con,"fr_exerecord");
        this.getTemplateDetailFrequency(startTime,endTime,templatePath,con,"fr_exprecord");
        this.getTemplateDetailFrequency(startTime,endTime,templatePath,con,"fr_ptrecord");
        DBUtils.closeConnection(con);
        // 按时间大小排序
        Collections.sort(templateDetailFreq,new TemplateDetailFreqComparator());

        JSONArray jsonArray = JSONArray.create();

        // The list was sorted just above, so entries come out in ascending time order, e.g. a
        // 09:00 export before a 10:30 view.
        for (TemplateDetailFreqInfo aTemplateDetailFreq : templateDetailFreq) {
            JSONObject jo = JSONObject.create();
            // Output has seconds precision; any sub-second part of the Timestamp is dropped.
            SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time=dateFormat.format(aTemplateDetailFreq.getViewTime());
            jo.put("username", aTemplateDetailFreq.getUserName());
            jo.put("queryIP", aTemplateDetailFreq.getViewIP());
            jo.put("querytime", time);
            jo.put("operation", aTemplateDetailFreq.getOperation());
            jsonArray.put(jo);
        }
        writer.print(jsonArray);
        writer.flush();
        writer.close();
    }

    /**
     * Runs the query for one table and appends one TemplateDetailFreqInfo per matching row. If the
     * query cannot be built, prepared or executed, the method returns with nothing added and the
     * response simply lacks that table's rows; an error while reading rows keeps the rows already
     * added.
     */
    private void getTemplateDetailFrequency(Date startTime, Date endTime, String templatePath,
                                            Connection conn,
                                            String tableName) throws Exception {
        Select s=getSelectSQL(startTime,endTime,templatePath,conn,tableName);
        // Looked up once per table and shared by every row read from it.
        String operation = AdvancedSysMonitorFactory.getOperation(tableName);
        if(s == null) {
            FRLogger.getLogger().info("create select failed");
            return;
        }
        PreparedStatement ps=null;
        try {
            ps=s.createPreparedStatement(conn);
        } catch (SQLException e1) {
            return ;
        }
        ResultSet rs;
        try {
            rs=ps.executeQuery();
        } catch (SQLException e) {
            // The statement is closed here because the finally block below is not reached on this
            // path.
            try {
                ps.close();
            } catch (SQLException e1) {
                FRContext.getLogger().error(e1.getMessage(), e1);
            }
            return;
        }
        String userName;
        try {
            while (rs.next()) {
                userName = rs.getString("USERNAME");
                String ip = rs.getString("IP");
                Timestamp time = rs.getTimestamp("LOGTIME");
                TemplateDetailFreqInfo templateDetailFreqInfo = new TemplateDetailFreqInfo(userName,ip,time,operation);
                templateDetailFreq.add(templateDetailFreqInfo);
            }
        } catch (SQLException e) {
            FRContext.getLogger().log(Level.WARNING, e.getMessage());
        } finally {
            // Closing in finally releases the result set and statement even after a read error.
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(ps);
        }
    }

    /**
     * Builds a select on the given table with two conditions on logtime, one using each date, and
     * one on tname using the template path. Returns null when the dialect cannot be generated from
     * the connection, which the caller treats as skipping that table.
     */
    private Select getSelectSQL(Date startTime, Date endTime, String templatePath, Connection con, String tableName) {
        Where where = new Where();
        where.addColumn("logtime", Types.TIMESTAMP, 3,startTime);
        where.addColumn("logtime", Types.TIMESTAMP , 5,endTime);
        where.addColumn("tname", Types.VARCHAR, 0,templatePath);

        Select s = null;
        try {
            s = new Select(new Table(tableName), where, DialectFactory.generateDialect(con));
        } catch (Exception e) {
            FRLogger.getLogger().error("generate dialect failed! : " + e.getMessage(), e);
        }
        return s;
    }

    /**
     * Orders entries by view time, earliest first; equal timestamps compare as 0, and since
     * Collections.sort is stable, such entries keep the order in which they were added.
     */
    private class TemplateDetailFreqComparator implements Comparator<TemplateDetailFreqInfo> {

        @Override
        public int compare(TemplateDetailFreqInfo o1, TemplateDetailFreqInfo o2) {
            try {
                Date date1=o1.getViewTime();
                Timestamp date2=o2.getViewTime();
                if (date1.equals(date2)){
                    return 0;
                }else if (date1.before(date2)){
                    return -1;
                }else{
                    return 1;
                }
            }catch (Exception e){
                FRLogger.getLogger().error(e.getMessage());
            }
            return 0;
        }
    }

    private class TemplateDetailFreqInfo{
        private String userName;
        private String viewIP;
        private Timestamp viewTime;
        private String operation;

        /**
         * Builds the display name by wrapping the login name in parentheses and prefixing the real
         * name of the first user in allUser with that login, e.g. login abc with real name Admin
         * becomes Admin(abc). With no match, the fallback is a new User, and if its real name is
         * null the result is just (abc). If an exception occurs, it is logged and the name is kept
         * as it stood at that point.
         */
        TemplateDetailFreqInfo(String userName, String viewIP,Timestamp viewTime,String operation){
            try{
                User user=new User();
                for (int i=0;i<allUser.size();i++){
                    if (allUser.get(i).getUsername().equals(userName)){
                        user=allUser.get(i);
                        break;
                    }
                }
                userName="("+userName+")";
                if (user.getRealname()!=null){
                    userName=user.getRealname()+userName;
                }
            }catch (Exception e){
                FRLogger.getLogger().error(e.getMessage());
            }
            this.userName=userName;
            this.viewIP=viewIP;
            this.viewTime=viewTime;
            this.operation=operation;
        }

        public String getUserName() {
            return userName;
        }

        public String getViewIP() {
            return viewIP;
        }

        public Timestamp getViewTime() {
            return viewTime;
        }

        public String getOperation() {
            return operation;
        }
    }
}
