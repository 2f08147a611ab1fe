package com.fr.fs.schedule.entry;

/**
 * Stand-in of the report platform's API: a registered report.
 */
public class ReportletEntry {

    private final String displayName;
    private final String webletPath;

    public ReportletEntry(String displayName, String webletPath) {
        this.displayName = displayName;
        this.webletPath = webletPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getWebletPath() {
        return webletPath;
    }
}
