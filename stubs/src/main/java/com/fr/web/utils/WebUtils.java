package com.fr.web.utils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in of the report platform's API: request and response helpers.
 */
public class WebUtils {

    public static String getHTTPRequestParameter(HttpServletRequest req, String name) {
        return req.getParameter(name);
    }

    public static PrintWriter createPrintWriter(HttpServletResponse res) throws IOException {
        res.setCharacterEncoding("UTF-8");
        return res.getWriter();
    }
}
