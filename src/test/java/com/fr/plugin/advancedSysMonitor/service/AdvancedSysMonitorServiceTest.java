/*
 * Runs each command of the advance_monitor op over HTTP against one in-memory H2 database that
 * every test shares. start fills the user, report and three record tables once, after the server
 * has created them, so changing a row changes the expectations of several tests. Each answer is
 * fetched signed in as the root manager and compared as JSON with org.json's similar, which keeps
 * array order but ignores key order. Each answer is also checked to leave the count of open
 * database sessions unchanged.
 */
package com.fr.plugin.advancedSysMonitor.service;

import com.fr.record.DBRecordManager;
import com.fr.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each cmd of op advance_monitor through the stand-in server, which loads the plug-in from
 * plugin.xml, on rows of 2026-03-01 and 2026-03-02, one row of each record table on 2026-03-03 and a
 * view by a user whose real name holds parentheses on 2026-02-27.
 */
public class AdvancedSysMonitorServiceTest {

    /**
     * Two whole days. The rows stamped at midnight of the following day fall outside it, while a
     * view at the end day's last second falls inside, which shows the end day counts through its
     * last second.
     */
    private static final String RANGE = "&startTime=2026-03-01&endTime=2026-03-02";

    /**
     * Shared by all tests and created once in start, so the rows below outlive each test.
     */
    private static StandInServer server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the server is built, since the server creates the schema through
        // DBRecordManager, which reads this property for each connection. DB_CLOSE_DELAY=-1 keeps
        // the in-memory database and its rows alive while no connection is open.
        System.setProperty("fr.db.url", "jdbc:h2:mem:monitor;DB_CLOSE_DELAY=-1");
        // Port 0 lets the system pick a free port; getPort reports the one taken.
        server = new StandInServer(0);
        base = "http://localhost:" + server.getPort() + "/WebReport/ReportServer?op=advance_monitor";
        // insert names no columns, so values go by each table's column order. The third user's
        // real name holds parentheses, so its combined form real name(username) nests two pairs.
        insert("FR_T_USER", new Object[]{1, "amy", "Amy Wu"}, new Object[]{2, "tom", "Tom Li"}, new Object[]{3, "lee", "Lee (HR)"});
        // Only these two paths are registered; demo/other/x.cpt is not, so answers that include it
        // name it by its file name.
        insert("FR_T_REPORTLETENTRY", new Object[]{1, "Stock", "demo/stock.cpt"}, new Object[]{2, "Sales", "demo/sales.cpt"});
        // Views: path, username, address, time, duration and memory in bytes, which answers show
        // divided by 1024. The midnight row after RANGE and the third user's earlier row lie
        // outside RANGE; only the single-day queries read the latter.
        insert("FR_EXERECORD",
                new Object[]{"demo/sales.cpt", "tom", "127.0.0.1", "2026-03-01 09:00:00", 100, 2097152},
                new Object[]{"demo/other/x.cpt", "tom", "127.0.0.1", "2026-03-01 10:00:00", 50, 4096},
                new Object[]{"demo/sales.cpt", "amy", "127.0.0.2", "2026-03-02 23:59:59", 300, 1048576},
                new Object[]{"demo/sales.cpt", "tom", "127.0.0.1", "2026-03-03 00:00:00", 999, 1024},
                new Object[]{"demo/stock.cpt", "lee", "127.0.0.4", "2026-02-27 09:00:00", 10, 1024});
        // Exports in the same layout; only the first lies inside RANGE.
        insert("FR_EXPRECORD",
                new Object[]{"demo/stock.cpt", "tom", "127.0.0.1", "2026-03-01 11:00:00", 200, 3072},
                new Object[]{"demo/sales.cpt", "tom", "127.0.0.1", "2026-03-03 00:00:00", 999, 1024});
        // Prints carry no duration or memory; unlogin marks a visitor who was not signed in.
        insert("FR_PTRECORD",
                new Object[]{"demo/stock.cpt", "amy", "127.0.0.2", "2026-03-01 12:00:00"},
                new Object[]{"demo/sales.cpt", "unlogin", "127.0.0.3", "2026-03-02 08:00:00"},
                new Object[]{"demo/sales.cpt", "amy", "127.0.0.2", "2026-03-03 00:00:00"});
    }

    @AfterClass
    public static void stop() throws Exception {
        // The in-memory database stays open until the JVM ends, because of DB_CLOSE_DELAY=-1.
        server.stop();
    }

    /**
     * Builds an INSERT with one placeholder per value and binds each value with setObject, leaving
     * the driver to convert strings such as the times. Each update commits at once under JDBC's
     * default auto-commit.
     */
    private static void insert(String table, Object[]... rows) throws Exception {
        Connection con = DBRecordManager.getDB().createConnection();
        for (Object[] row : rows) {
            StringBuilder sql = new StringBuilder("INSERT INTO " + table + " VALUES (?");
            for (int i = 1; i < row.length; i++) {
                sql.append(", ?");
            }
            PreparedStatement ps = con.prepareStatement(sql.append(")").toString());
            for (int i = 0; i < row.length; i++) {
                ps.setObject(i + 1, row[i]);
            }
            ps.executeUpdate();
        }
        con.close();
    }

    /**
     * Asserts the status first. A status of 400 or more has its body only in the error stream, the
     * \\A delimiter reads the whole stream as one token, and an empty body yields "".
     */
    private static String get(String query, int status) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + query).openConnection();
        assertEquals(query, status, connection.getResponseCode());
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /**
     * The count includes this query's own session, and every call counts it once, so two calls
     * differ only by sessions left open between them.
     */
    private static int openSessions() throws Exception {
        Connection con = DBRecordManager.getDB().createConnection();
        ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
        rs.next();
        int count = rs.getInt(1);
        con.close();
        return count;
    }

    /**
     * Asserts the root manager's answer to query, compared as JSON with expected, and that the
     * request left no database connection open.
     */
    private static void assertAnswer(String expected, String query) throws Exception {
        // Taken before the request, so a connection the service leaves open raises the later
        // count.
        int sessions = openSessions();
        String actual = get("&fr_username=admin" + query, 200);
        // Expected text may use single quotes and bare keys, which org.json accepts. Text starting
        // with [ is compared as an ordered array, and anything else as an object.
        boolean same = expected.startsWith("[") ? new JSONArray(expected).similar(new JSONArray(actual))
                : new JSONObject(expected).similar(new JSONObject(actual));
        assertTrue(query + " answered " + actual, same);
        assertEquals(query + " left a connection open", sessions, openSessions());
    }

    @Test
    public void pluginLoadsFromPluginXmlAndGuardsItsCommands() throws Exception {
        // label is what the provider named in plugin.xml returns from mark(). With no fr_username
        // the visitor is not signed in and gets 401. A known user without module privilege gets
        // 403, since only the root manager holds it.
        assertEquals("Advanced Server Monitor", server.label);
        get("&cmd=get_template_list", 401);
        get("&cmd=get_template_list&fr_username=tom", 403);
        // Display name becomes text and path becomes value, in report ID order.
        assertAnswer("[{'text':'Stock','value':'demo/stock.cpt'},{'text':'Sales','value':'demo/sales.cpt'}]",
                "&cmd=get_template_list");
    }

    @Test
    public void templateListFiltersByDisplayName() throws Exception {
        // Matching ignores case: sAL matches Sales, and Stock drops out.
        assertAnswer("[{'text':'Sales','value':'demo/sales.cpt'}]", "&cmd=get_template_list&dataFilter=sAL");
    }

    @Test
    public void userListMatchesTheCombinedFormAndDefaultsToAll() throws Exception {
        // Items read real name(username). U(A matches the first user only across the join of real
        // name and username, so the filter runs over the combined text, ignoring case.
        assertAnswer("[{'text':'Amy Wu(amy)','value':'Amy Wu(amy)'}]", "&cmd=get_user_list&dataFilter=U(A");
        // An empty filter keeps every user in ID order, followed by the root manager and the
        // not-signed-in visitor, each with an empty real name.
        assertAnswer("[{'text':'Amy Wu(amy)','value':'Amy Wu(amy)'},{'text':'Tom Li(tom)','value':'Tom Li(tom)'},"
                + "{'text':'Lee (HR)(lee)','value':'Lee (HR)(lee)'},{'text':'(admin)','value':'(admin)'},{'text':'(unlogin)','value':'(unlogin)'}]", "&cmd=get_user_list&dataFilter=");
    }

    @Test
    public void userOperationCountsEachUserByTotalDescending() throws Exception {
        // Only rows inside RANGE count, numbered from 1 by falling total. The second user has two
        // views and one export, making 3. The first user has a view at the end day's last second
        // plus a print, making 2.
        String all = "[{number:1,username:'Tom Li(tom)',querytimes:2,exporttimes:1,printtimes:0,totaltimes:3},"
                + "{number:2,username:'Amy Wu(amy)',querytimes:1,exporttimes:0,printtimes:1,totaltimes:2},"
                + "{number:3,username:'(unlogin)',querytimes:0,exporttimes:0,printtimes:1,totaltimes:1},"
                + "{number:4,username:'(admin)',querytimes:0,exporttimes:0,printtimes:0,totaltimes:0},"
                + "{number:5,username:'Lee (HR)(lee)',querytimes:0,exporttimes:0,printtimes:0,totaltimes:0}]";
        // An empty user parameter and an absent one both mean every user.
        assertAnswer(all, "&cmd=get_user_operation&user=" + RANGE);
        assertAnswer(all, "&cmd=get_user_operation" + RANGE);
        // A one-day range counts that whole day, and the encoded name with its own parentheses
        // still finds its user.
        assertAnswer("[{number:1,username:'Lee (HR)(lee)',querytimes:1,exporttimes:0,printtimes:0,totaltimes:1}]",
                "&cmd=get_user_operation&user=Lee%20(HR)(lee)&startTime=2026-02-27&endTime=2026-02-27");
        // A comma-separated list is accepted; a name matching no user adds no row.
        assertAnswer("[{number:1,username:'(unlogin)',querytimes:0,exporttimes:0,printtimes:1,totaltimes:1}]",
                "&cmd=get_user_operation&user=(unlogin),Nobody(nobody)" + RANGE);
    }

    @Test
    public void detailOperationNamesEachTemplateOfOneUser() throws Exception {
        // Rows are per template of one user. A registered path shows its display name and an
        // unregistered one shows its file name. The midnight rows after RANGE do not count.
        assertAnswer("[{reportname:'Sales',querytimes:1,exporttimes:0,printtimes:0,totaltimes:1},"
                + "{reportname:'Stock',querytimes:0,exporttimes:1,printtimes:0,totaltimes:1},"
                + "{reportname:'x.cpt',querytimes:1,exporttimes:0,printtimes:0,totaltimes:1}]",
                "&cmd=get_detail_operation&user=Tom%20Li(tom)" + RANGE);
        assertAnswer("[{reportname:'Stock',querytimes:1,exporttimes:0,printtimes:0,totaltimes:1}]",
                "&cmd=get_detail_operation&user=Lee%20(HR)(lee)&startTime=2026-02-27&endTime=2026-02-27");
    }

    @Test
    public void templateFreqCountsRegisteredTemplatesByTotalDescending() throws Exception {
        // Only registered reports appear, so x.cpt's view is left out. Sales has two views plus
        // the visitor's print, making 3. Stock has an export plus a print, making 2, because its
        // view falls before RANGE.
        String all = "[{number:1,templatename:'Sales',templatepath:'demo/sales.cpt',querytimes:2,exporttimes:0,printtimes:1,totaltimes:3},"
                + "{number:2,templatename:'Stock',templatepath:'demo/stock.cpt',querytimes:0,exporttimes:1,printtimes:1,totaltimes:2}]";
        // Empty name and path parameters act like absent ones.
        assertAnswer(all, "&cmd=get_template_freq&templateName=&templatePath=" + RANGE);
        assertAnswer(all, "&cmd=get_template_freq" + RANGE);
        // With comma lists of names and paths, x.cpt still drops out as unregistered, leaving
        // Stock.
        assertAnswer("[{number:1,templatename:'Stock',templatepath:'demo/stock.cpt',querytimes:0,exporttimes:1,printtimes:1,totaltimes:2}]",
                "&cmd=get_template_freq&templateName=x.cpt,Stock&templatePath=demo/other/x.cpt,demo/stock.cpt" + RANGE);
    }

    @Test
    public void detailFreqListsEveryUseUpToTheEndDaysLastSecond() throws Exception {
        // Lists each view or print of one path inside RANGE, earliest first, with the operation as
        // a word.
        assertAnswer("[{username:'Tom Li(tom)',queryIP:'127.0.0.1',querytime:'2026-03-01 09:00:00',operation:'View'},"
                + "{username:'(unlogin)',queryIP:'127.0.0.3',querytime:'2026-03-02 08:00:00',operation:'Print'},"
                + "{username:'Amy Wu(amy)',queryIP:'127.0.0.2',querytime:'2026-03-02 23:59:59',operation:'View'}]",
                "&cmd=get_detail_freq&templatePath=demo/sales.cpt" + RANGE);
    }

    @Test
    public void performanceDefaultsToViewsAndSummarisesEachTemplate() throws Exception {
        // An empty category reports views. Memory shows in units of 1024 bytes, so 2097152 gives
        // 2048. Sales has responses of 100 and 300, giving an average of 200, and memory (2048 +
        // 1024) / 2 = 1536. Unlike template frequency, the unregistered x.cpt is summarised here
        // under its file name.
        assertAnswer("{detail:[{path:'demo/sales.cpt',username:'Tom Li(tom)',queryIP:'127.0.0.1',querytime:'2026-03-01 09:00:00',duration:100,memoccupancy:2048},"
                + "{path:'demo/other/x.cpt',username:'Tom Li(tom)',queryIP:'127.0.0.1',querytime:'2026-03-01 10:00:00',duration:50,memoccupancy:4},"
                + "{path:'demo/sales.cpt',username:'Amy Wu(amy)',queryIP:'127.0.0.2',querytime:'2026-03-02 23:59:59',duration:300,memoccupancy:1024}],"
                + "brief:[{templatename:'Sales',path:'demo/sales.cpt',longest_restime:300,shortest_restime:100,avgduration:200,avgmemory:1536},"
                + "{templatename:'x.cpt',path:'demo/other/x.cpt',longest_restime:50,shortest_restime:50,avgduration:50,avgmemory:4}]}",
                "&cmd=get_performance&category=" + RANGE);
        // category=export reads the exports: the one inside RANGE, 3072 bytes shown as 3.
        assertAnswer("{detail:[{path:'demo/stock.cpt',username:'Tom Li(tom)',queryIP:'127.0.0.1',querytime:'2026-03-01 11:00:00',duration:200,memoccupancy:3}],"
                + "brief:[{templatename:'Stock',path:'demo/stock.cpt',longest_restime:200,shortest_restime:200,avgduration:200,avgmemory:3}]}",
                "&cmd=get_performance&category=export" + RANGE);
    }

    @Test
    public void analyticPerformanceDefersToTheBaseAction() throws Exception {
        // The answer is a 200 with an empty body.
        assertEquals("", get("&fr_username=admin&cmd=get_analytic_performance", 200));
    }

    @Test
    public void malformedDateAnswers500() throws Exception {
        // A start date written with slashes fails to parse; the server sends the exception's
        // message with status 500.
        assertTrue(get("&fr_username=admin&cmd=get_user_operation&user=&startTime=2026/03/01&endTime=2026-03-02", 500)
                .contains("Unparseable date"));
    }
}
