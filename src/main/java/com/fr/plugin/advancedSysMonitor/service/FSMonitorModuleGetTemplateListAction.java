/*
 * Serves the list of registered templates whose display name contains an optional keyword,
 * ignoring case. The result is a JSON array of text and value pairs, where text is the display
 * name and value is the template path. The caller's module privilege is checked first.
 */
package com.fr.plugin.advancedSysMonitor.service;

import com.fr.fs.control.UserControl;
import com.fr.fs.dao.ReportletEntryDAO;
import com.fr.fs.schedule.entry.ReportletEntry;
import com.fr.fs.web.NoPrivilegeException;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取按关键字过滤的模板列表
 */
public class FSMonitorModuleGetTemplateListAction extends ActionNoSessionCMD {
    public String getCMD() {
        return "get_template_list";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        long currentUserId = ServiceUtils.getCurrentUserID(req);
        if (!UserControl.getInstance().hasModulePrivilege(currentUserId,9L)) {
            throw new NoPrivilegeException();
        }
        PrintWriter writer = WebUtils.createPrintWriter(res);
        String dataFilter=WebUtils.getHTTPRequestParameter(req,"dataFilter");
        List<ReportletEntry> reportList= ReportletEntryDAO.getInstance().findAll();
        JSONArray jsonArray = JSONArray.create();
        for (int i=0;i<reportList.size();i++){
            ReportletEntry reportletEntry=reportList.get(i);
            // An empty or missing filter matches every template.
            if (this.isKeywordInTemplateList(reportletEntry.getDisplayName(),dataFilter)){
                JSONObject jo = JSONObject.create();
                jo.put("text", reportletEntry.getDisplayName());
                jo.put("value", reportletEntry.getWebletPath());
                jsonArray.put(jo);
            }
        }
        writer.print(jsonArray);
        writer.flush();
        writer.close();
    }

    /**
     * Case-insensitive substring test on the display name, e.g. keyword Sales matches the display
     * name monthly sales.
     */
    private boolean isKeywordInTemplateList(String displayName,String keyword){
        return StringUtils.isEmpty(keyword) || displayName.toLowerCase().contains(keyword.toLowerCase());
    }
}
