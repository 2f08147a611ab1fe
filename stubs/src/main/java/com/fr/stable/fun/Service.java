package com.fr.stable.fun;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in of the report platform's API: a service that the server calls for its op.
 */
public interface Service {

    String actionOP();

    void process(HttpServletRequest req, HttpServletResponse res, String op) throws Exception;
}
