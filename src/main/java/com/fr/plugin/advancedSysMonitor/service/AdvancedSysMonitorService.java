/*
 * Serves monitor requests whose op is advance_monitor. Each request first records the module's use
 * with the function processor, if one is registered, then initializes platform data and checks the
 * platform privilege vote. Only a permitted request reaches the command table, where the
 * dispatcher hands it to one of eight commands covering user lists and operations, template lists
 * and frequencies, and performance data. A denied request is answered by the vote itself.
 */
package com.fr.plugin.advancedSysMonitor.service;

import com.fr.fs.FSContext;
import com.fr.fs.web.service.AbstractFSAuthService;
import com.fr.plugin.ExtraClassManager;
import com.fr.privilege.base.PrivilegeVote;
import com.fr.stable.fun.FunctionHelper;
import com.fr.stable.fun.FunctionProcessor;
import com.fr.stable.fun.impl.AbstractFunctionProcessor;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.core.WebActionsDispatcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdvancedSysMonitorService extends AbstractFSAuthService {

	public static final String PLUGIN_ID = "com.fr.plugin.advanced.sysmonitor";

	/**
	 * Function record whose id is derived from PLUGIN_ID and whose locale key is the same module
	 * key the plate uses as its mark.
	 */
	public static final FunctionProcessor FUNCTION_RECORD = new AbstractFunctionProcessor() {
		@Override
		public int getId() {
			return FunctionHelper.generateFunctionID(PLUGIN_ID);
		}

		@Override
		public String getLocaleKey() {
			return "FS-Plugin-SysMonitor_Module";
		}
	};

	/**
	 * Single static instances shared by every request, so any state a command keeps in its fields
	 * is shared across requests.
	 */
	private static ActionNoSessionCMD[] actions = {
			// 获取用户操作
			new FSMonitorModuleGetUserListAction(),
			new FSMonitorModuleGetUserOperationAction(),
			new FSMonitorModuleGetUserDetailOperationAction(),
			// 获取模版操作
			new FSMonitorModuleGetTemplateListAction(),
			new FSMonitorModuleGetTemplateFreqAction(),
			new FSMonitorModuleGetTemplateDetailFreqAction(),
			// 获取性能
			new FSMonitorModuleGetPerformanceAction(),
			new FSMonitorModuleGetPerformanceAnalyticInfoAction(),

	};

	@Override
	public String actionOP() {
		return "advance_monitor";
	}

	@Override
	public void process(HttpServletRequest req, HttpServletResponse res, String op) throws Exception {
		// The processor can be absent, in which case usage recording is skipped and the request
		// continues.
		FunctionProcessor processor = ExtraClassManager.getInstance().getFunctionProcessor();
		if (processor != null) {
			processor.recordFunction(FUNCTION_RECORD);
		}
        FSContext.initData();
		// Denied requests return here after vote.action has written the response, so no command
		// runs for them.
		PrivilegeVote vote = getFSVote(req, res);
		if (!vote.isPermitted()) {
			vote.action(req, res);
			return;
		}
		WebActionsDispatcher.dealForActionNoSessionIDCMD(req, res, actions);
	}
}
