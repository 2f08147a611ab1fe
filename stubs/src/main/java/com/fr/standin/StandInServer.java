package com.fr.standin;

import com.fr.fs.FSContext;
import com.fr.fs.FSPlate;
import com.fr.fs.fun.impl.AbstractPlateProvider;
import com.fr.fs.web.NoPrivilegeException;
import com.fr.general.FRLogger;
import com.fr.general.Inter;
import com.fr.stable.fun.Service;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in of the report platform's server: loads the plug-in from plugin.xml as the platform
 * does (plate provider, plate, locale files, services, data) and serves
 * http://localhost:PORT/WebReport/ReportServer, where op picks the registered service. The port is
 * the system property fr.port (default 8075; 0 takes a free one).
 */
public class StandInServer extends HttpServlet {

    private final Map<String, Service> services = new HashMap<String, Service>();
    private final Server jetty;
    /**
     * The module's label, as the plate provider's mark() gives it.
     */
    public final String label;

    public StandInServer(int port) throws Exception {
        Element platform = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("plugin.xml")).getElementsByTagName("extra-platform").item(0);
        String providerClass = ((Element) platform.getElementsByTagName("PlateProvider").item(0)).getAttribute("class");
        AbstractPlateProvider provider = (AbstractPlateProvider) Class.forName(providerClass).newInstance();
        FSPlate plate = provider.classForPlate().newInstance();
        for (String localeFile : plate.getLocaleFile()) {
            Inter.addLocaleFile(localeFile);
        }
        for (Service service : plate.service4Register()) {
            services.put(service.actionOP(), service);
        }
        FSContext.initData();
        label = provider.mark();

        jetty = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/WebReport");
        context.addServlet(new ServletHolder(this), "/ReportServer");
        jetty.setHandler(context);
        jetty.start();
    }

    public int getPort() {
        return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        jetty.stop();
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String op = req.getParameter("op");
        Service service = services.get(op);
        if (service == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "unknown op: " + op);
            return;
        }
        try {
            service.process(req, res, op);
        } catch (NoPrivilegeException e) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "no privilege");
        } catch (Exception e) {
            FRLogger.getLogger().error(e.getMessage(), e);
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Integer.getInteger("fr.port", 8075));
        System.out.println(server.label);
        System.out.println("http://localhost:" + server.getPort() + "/WebReport/ReportServer");
        server.jetty.join();
    }
}
