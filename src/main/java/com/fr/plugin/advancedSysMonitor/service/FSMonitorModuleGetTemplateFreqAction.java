/*
 * Serves a request for per-template counts of views, exports and prints within a date range, as a
 * JSON array ranked by total. actionCMD checks privilege and reads optional comma-separated
 * template names and paths. It loads every registered template through getAllTemplateList and,
 * when no names were given, uses that whole list instead. getTemplateFreq is then called once per
 * record table on one connection, and each call counts rows per template path in its own map.
 * Templates whose names are among the registered ones get a TemplateFreqInfo with the three counts
 * and their sum; these are sorted by TemplateFreqComparator and written with a 1-based rank.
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
 * 获取模板的访问、导出、打印次数
 */
public class FSMonitorModuleGetTemplateFreqAction extends ActionNoSessionCMD {
    public String getCMD() {
        return "get_template_freq";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        long currentUserId = ServiceUtils.getCurrentUserID(req);
        if (!UserControl.getInstance().hasModulePrivilege(currentUserId,9L)) {
            throw new NoPrivilegeException();
        }
        PrintWriter writer = WebUtils.createPrintWriter(res);
        String templateNameStr=WebUtils.getHTTPRequestParameter(req,"templateName");
        String templatePathStr=WebUtils.getHTTPRequestParameter(req,"templatePath");
        // Names and paths are split separately and paired by index, so both lists must have the
        // same count and order; a shorter name list throws out of bounds. A missing parameter
        // counts as empty.
        String[] templateNames=StringUtils.isEmpty(templateNameStr)?new String[0]:templateNameStr.split(",");
        String[] templatePaths=StringUtils.isEmpty(templatePathStr)?new String[0]:templatePathStr.split(",");
        List<String> templateNameList=new ArrayList<String>();
        List<String> templatePathList=new ArrayList<String>();
        // The registered lists are always loaded: they are the fallback when no names are given
        // and also the filter applied in the loop below.
        this.getAllTemplateList(templateNameList,templatePathList);
        // Only the name parameter decides the fallback, so when names are empty any given paths
        // are replaced as well.
        if (StringUtils.isEmpty(templateNameStr)){
            templateNames=templateNameList.toArray(new String[templateNameList.size()]);
            templatePaths=templatePathList.toArray(new String[templatePathList.size()]);
        }
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
        Date startTime=sdf.parse(WebUtils.getHTTPRequestParameter(req, "startTime"));
        Date endTime=sdf.parse(WebUtils.getHTTPRequestParameter(req,"endTime"));
        // endTime 精确到时分秒
        endTime.setTime(endTime.getTime()+AdvancedSysMonitorFactory.MILLISEC_ONE_DAY-1);
        // Shared by the three counting queries and closed after the last one.
        Connection con= DBRecordManager.getDB().createConnection();

        // Each map is keyed by the TNAME value of the record rows, which is compared with
        // templatePaths below, not with template names.
        HashMap<String,Integer> viewfreq=this.getTemplateFreq(startTime,endTime,con,"fr_exerecord");
        HashMap<String,Integer> exportfreq=this.getTemplateFreq(startTime,endTime,con,"fr_exprecord");
        HashMap<String,Integer> printfreq=this.getTemplateFreq(startTime,endTime,con,"fr_ptrecord");
        DBUtils.closeConnection(con);

        List<TemplateFreqInfo> templateFreqInfos=new ArrayList<TemplateFreqInfo>();

        JSONArray jsonArray = JSONArray.create();

        // Loops over paths but reads names at the same index. An entry whose name is not among the
        // registered display names is dropped, and a template with no rows in a table gets 0 for
        // it. Example: views 5, exports 2, prints 0 give a total of 7.
        for (int i=0;i<templatePaths.length;i++){
            if (templateNameList.contains(templateNames[i])){
                int viewFreq=viewfreq.containsKey(templatePaths[i])?viewfreq.get(templatePaths[i]):0;
                int exportFreq=exportfreq.containsKey(templatePaths[i])?exportfreq.get(templatePaths[i]):0;
                int printFreq=printfreq.containsKey(templatePaths[i])?printfreq.get(templatePaths[i]):0;
                TemplateFreqInfo templateFreqInfo=new TemplateFreqInfo(templateNames[i],templatePaths[i],viewFreq,exportFreq,printFreq,viewFreq+printFreq+exportFreq);
                templateFreqInfos.add(templateFreqInfo);
            }
        }

        // 按照次数进行降序排列
        Collections.sort(templateFreqInfos,new TemplateFreqComparator());

        // number is the 1-based position after sorting, so the template with the highest total is
        // 1.
        for (int i=0;i<templateFreqInfos.size();i++){
            JSONObject jo = JSONObject.create();
            TemplateFreqInfo templateFreqInfo=templateFreqInfos.get(i);
            jo.put("number",i+1);
            jo.put("templatename", templateFreqInfo.getTemplateName());
            jo.put("templatepath", templateFreqInfo.getTemplatePath());
            jo.put("querytimes", templateFreqInfo.getViewTimes());
            jo.put("exporttimes", templateFreqInfo.getExportTimes());
            jo.put("printtimes", templateFreqInfo.getPrintTimes());
            jo.put("totaltimes", templateFreqInfo.getTotalTimes());
            jsonArray.put(jo);
        }
        writer.print(jsonArray);
        writer.flush();
        writer.close();
    }

    /**
     * Fills both lists in step from all registered reportlet entries, so index i of each list
     * describes the same entry.
     */
    private void getAllTemplateList(List<String> templateNameList,List<String> templatePathList) throws Exception {
        List<ReportletEntry> reportletEntryList=ReportletEntryDAO.getInstance().findAll();
        for (int i=0;i<reportletEntryList.size();i++){
            templateNameList.add(reportletEntryList.get(i).getDisplayName());
            templatePathList.add(reportletEntryList.get(i).getWebletPath());
        }
    }

    /**
     * Counts rows per TNAME value in one table by adding 1 for each row, e.g. three rows for a
     * path give it 3. If the query cannot be built, prepared or executed, an empty map is returned
     * and that table contributes zeros; an error while reading rows keeps the counts made so far.
     */
    private HashMap<String,Integer> getTemplateFreq(Date startTime,Date endTime,Connection conn,String tableName ) throws Exception {
        HashMap<String,Integer> templateFreq=new HashMap<String,Integer>();

        Select s=getSelectSQL(startTime,endTime,conn,tableName);
        if(s == null) {
            FRLogger.getLogger().info("create select failed");
            return templateFreq;
        }
        PreparedStatement ps=null;
        try {
            ps=s.createPreparedStatement(conn);
        } catch (SQLException e1) {
            return templateFreq;
        }
        ResultSet rs;
        try {
            rs=ps.executeQuery();
        } catch (SQLException e) {
            // Closed here because the finally block below is not reached on this path.
            try {
                ps.close();
            } catch (SQLException e1) {
                FRContext.getLogger().error(e1.getMessage(), e1);
            }
            return templateFreq;
        }
        try {
            while (rs.next()) {
                String templatePath=rs.getString("TNAME");
                if (templateFreq.containsKey(templatePath)){
                    int count=templateFreq.get(templatePath);
                    count++;
                    templateFreq.put(templatePath,count);
                }else{
                    templateFreq.put(templatePath,1);
                }
            }
        } catch (SQLException e) {
            FRContext.getLogger().log(Level.WARNING, e.getMessage());
        } finally {
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(ps);
        }
        return templateFreq;
    }

    /**
     * Adds two conditions on logtime, one using each date, but none on the template. Every
     * template's rows for the range are therefore fetched and counted in memory. Returns null when
     * the dialect cannot be generated.
     */
    private Select getSelectSQL(Date startTime, Date endTime, Connection con, String tableName) {

        Where where = new Where();
        where.addColumn("logtime", Types.TIMESTAMP, 3,startTime);
        where.addColumn("logtime", Types.TIMESTAMP , 5,endTime);

        Select s = null;
        try {
            s = new Select(new Table(tableName), where, DialectFactory.generateDialect(con));
        } catch (Exception e) {
            FRLogger.getLogger().error("generate dialect failed! : " + e.getMessage(), e);
        }
        return s;
    }

    /**
     * Ranks by total in descending order; ties fall back to comparing names with a Chinese-locale
     * Collator in ascending order. Example: totals 7 and 3 put the 7 first, while two totals of 4
     * are ordered by name.
     */
    private class TemplateFreqComparator implements Comparator<TemplateFreqInfo> {

        @Override
        public int compare(TemplateFreqInfo o1, TemplateFreqInfo o2) {
            try {
                // The int totals are subtracted into a long, and only the sign of the result is
                // used.
                long difference=o1.getTotalTimes()-o2.getTotalTimes();
                if (difference>0){
                    return -1;
                }else if (difference<0){
                    return 1;
                }else{
                    Collator instance = Collator.getInstance(Locale.CHINESE);
                    return instance.compare(o1.getTemplateName(),o2.getTemplateName());
                }
            }catch (Exception e){
                FRLogger.getLogger().error(e.getMessage());
            }
            return 0;
        }
    }

    /**
     * One template's counts. totalTimes is supplied by the caller as the sum of the other three
     * and is not computed here.
     */
    private class TemplateFreqInfo{
        private String templateName;
        private String templatePath;
        private int viewTimes;
        private int exportTimes;
        private int printTimes;
        private int totalTimes;

        TemplateFreqInfo(String templateName, String templatePath,int viewTimes,int exportTimes,int printTimes,int totalTimes){
            this.templateName=templateName;
            this.templatePath=templatePath;
            this.viewTimes=viewTimes;
            this.exportTimes=exportTimes;
            this.printTimes=printTimes;
            this.totalTimes=totalTimes;
        }

        public String getTemplateName() {
            return templateName;
        }

        public String getTemplatePath() {
            return templatePath;
        }

        public int getTotalTimes() {
            return totalTimes;
        }

        public int getViewTimes() {
            return viewTimes;
        }

        public int getExportTimes() {
            return exportTimes;
        }

        public int getPrintTimes() {
            return printTimes;
        }
    }

}
