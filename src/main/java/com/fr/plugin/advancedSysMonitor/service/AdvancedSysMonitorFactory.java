/*
 * Holds shared constants for the monitor module: database column names, operation type codes, a
 * day length in milliseconds and a 1024 divisor for memory figures. It also maps a record table
 * name to the localized label of its operation. The performance action uses the column name and
 * type codes to build its time-range query and to decide which record tables to read.
 */
package com.fr.plugin.advancedSysMonitor.service;

import com.fr.general.ComparatorUtils;
import com.fr.general.FRLogger;
import com.fr.general.Inter;

/**
 * 服务器模块（增强）Factory
 **/
public class AdvancedSysMonitorFactory {

    /**
     * 表列名： 日志时间
     */
    public static final String COLUMN_NAME_LOGTIME = "logtime";

    /**
     * 表列名： 用户名
     */
    public static final String COLUMN_NAME_USERNAME = "username";

    /**
     * 表列名： 模版名
     */
    public static final String COLUMN_NAME_TEMPLATENAME = "tname";

    /**
     * 操作类型
     * 预览
     */
    public static final String OPERATION_TYPE_VIEW = "view";

    /**
     * 打印
     */
    public static final String OPERATION_TYPE_PRINT = "print";

    /**
     * 导出
     */
    public static final String OPERATION_TYPE_EXPORT = "export";

    /**
     * undefined
     */
    public static final String TEMPLATE_NAME_UNDEFINED="undefined";

    /**
     * 86,400,000 milliseconds, which fits in an int; callers add it to a midnight timestamp to
     * reach the end of that day.
     */
    public static final int MILLISEC_ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * Divisor applied to stored memory figures before they are sent to the page, using integer
     * division, so 5000 becomes 4.
     */
    public static final int MEMORY_OCCUPY_KB = 1024;

    /**
     * Maps the view, export and print record tables to their localized operation labels;
     * comparison goes through ComparatorUtils.equals rather than calling equals on the argument
     * directly.
     */
    public static String getOperation(String tableName) {
        if (ComparatorUtils.equals(tableName, "fr_exerecord")) {
            return Operation.VIEW.getValue();
        } else if (ComparatorUtils.equals(tableName, "fr_exprecord")) {
            return Operation.EXPORT.getValue();
        } else if (ComparatorUtils.equals(tableName, "fr_ptrecord")) {
            return Operation.PRINT.getValue();
        } else {
            FRLogger.getLogger().error("get operation error, table name error!");
        }

        // Any other table name, including null, logs an error and yields the empty string instead
        // of throwing.
        return "";
    }

    /**
     * 操作类型
     **/
    public static enum Operation {
        /**
         * Each label is resolved through Inter.getLocText once, when the enum class is
         * initialized, and then kept in the value field.
         */
        VIEW(Inter.getLocText("FS-Plugin-SysMonitor_Operation_View")),
        PRINT(Inter.getLocText("FS-Plugin-SysMonitor_Operation_Print")),
        EXPORT(Inter.getLocText("FS-Plugin-SysMonitor_Operation_Export"));
        private final String value;

        Operation(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


}
