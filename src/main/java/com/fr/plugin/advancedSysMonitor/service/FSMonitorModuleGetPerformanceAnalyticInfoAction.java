/*
 * Registers the command name get_analytic_performance and passes each request straight to the
 * inherited actionCMD, adding no logic of its own.
 */
package com.fr.plugin.advancedSysMonitor.service;

import com.fr.web.core.ActionNoSessionCMD;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 服务器模块，获取性能分析Action
 **/
public class FSMonitorModuleGetPerformanceAnalyticInfoAction extends ActionNoSessionCMD{
    @Override
    public String getCMD() {
        return "get_analytic_performance";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        super.actionCMD(req, res);

    }
}
