/*
 * Serves the "get_user_list" command. After a module-privilege check, it lists the users returned
 * for the current user, followed by the root manager and the not-logged-in user, keeping only
 * entries that match the dataFilter keyword. Each entry is written as a JSON object whose text and
 * value are both "realname(username)", the form the other actions in this package split back into
 * a username.
 */
package com.fr.plugin.advancedSysMonitor.service;

import com.fr.fs.base.entity.User;
import com.fr.fs.control.UserControl;
import com.fr.fs.web.NoPrivilegeException;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.privilege.PrivilegeConstants;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.privilege.PrivilegeManager;
import com.fr.stable.StringUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取按关键字过滤后的用户列表
 */
public class FSMonitorModuleGetUserListAction extends ActionNoSessionCMD {
    @Override
    public String getCMD() {  return "get_user_list";  }

    @Override
    public void actionCMD(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
        long userID = ServiceUtils.getCurrentUserID(httpServletRequest);
        if (!UserControl.getInstance().hasModulePrivilege(userID, 9L)) {
            throw new NoPrivilegeException();
        }

        PrintWriter jsonWriter = WebUtils.createPrintWriter(httpServletResponse);

        // An empty filter matches every entry; see isKeywordInUserList.
        String dataFilter = WebUtils.getHTTPRequestParameter(httpServletRequest, "dataFilter");

        List<User> allUser = UserControl.getInstance().findAllAuthUser(userID);

        JSONArray jsonArray = JSONArray.create();
        for (User user : allUser) {
            if (!isKeywordInUserList(user.getRealname(), user.getUsername(), dataFilter)){
                continue;
            }
            JSONObject jo = JSONObject.create();
            jo.put("text", user.getRealname()+"("+ user.getUsername()+")");
            jo.put("value", user.getRealname()+"("+ user.getUsername()+")");
            jsonArray.put(jo);
        }
        // Added after the regular users, so when they match they come last.
        addRootManagerAndUnsignedUser(jsonArray, dataFilter);
        jsonWriter.print(jsonArray);
        jsonWriter.flush();
        jsonWriter.close();
        System.out.println();
    }

    /**
     * Both special entries use an empty realname, so they render as "(name)". A keyword matches
     * them through the name or through the "(name)" label.
     */
    private void addRootManagerAndUnsignedUser(JSONArray jsonArray, String dataFilter) throws Exception {
        String root = PrivilegeManager.getProviderInstance().getRootManagerName();
        if (isKeywordInUserList("", root, dataFilter)) {
            JSONObject rootJo = JSONObject.create();
            rootJo.put("text", "("+root+")");
            rootJo.put("value", "("+root+")");
            jsonArray.put(rootJo);
        }

        if (isKeywordInUserList("", PrivilegeConstants.USER_UNLOGIN, dataFilter)) {
            JSONObject unsign = JSONObject.create();
            unsign.put("text", "("+PrivilegeConstants.USER_UNLOGIN+")");
            unsign.put("value", "("+PrivilegeConstants.USER_UNLOGIN+")");
            jsonArray.put(unsign);
        }
    }

    /**
     * Case-insensitive substring test on the realname, the username and the combined label. The
     * combined check catches keywords that span the parenthesis: "ee(l" matches "Lee(lee)" though
     * neither part contains it.
     */
    private boolean isKeywordInUserList (String realName, String userName, String keyword) {
        if (StringUtils.isEmpty(keyword)) {
            return true;
        }
        return realName.toLowerCase().contains(keyword.toLowerCase()) ||
                userName.toLowerCase().contains(keyword.toLowerCase()) ||
                (realName+"("+userName+")").toLowerCase().contains(keyword.toLowerCase());
    }
}
