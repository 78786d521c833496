/*
 * Stand-in for WCPServletMapper of the com.zoho.wms WCP library, which can't be had: maps uris to
 * servlets from properties of uri = servlet class name. Until servlets are loaded, every uri goes to the
 * DefaultServlet; afterwards an unmapped uri has no servlet.
 */
package com.zoho.wms.wcp.common.servlet;

import com.adventnet.wms.common.components.net.servlet.DefaultServlet;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class WCPServletMapper {

    private static final ConcurrentHashMap<String, WCPServlet> SERVLETS = new ConcurrentHashMap<>();

    public static boolean loadServlets(Properties servletProps) throws Exception {
        for (String uri : servletProps.stringPropertyNames()) {
            SERVLETS.put(uri, (WCPServlet) Class.forName(servletProps.getProperty(uri)).getDeclaredConstructor().newInstance());
        }
        return true;
    }

    public static WCPServlet getServlet(String uri) {
        if (SERVLETS.isEmpty()) {
            return new DefaultServlet();
        }
        return uri == null ? null : SERVLETS.get(uri);
    }
}
