// Stand-in for the host's API: request parameters and JSON or page replies.
package com.fr.web.utils;

import com.fr.json.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

public class WebUtils {
    public static String getHTTPRequestParameter(HttpServletRequest req, String name) {
        return req.getParameter(name);
    }

    public static int getHTTPRequestIntParameter(HttpServletRequest req, String name) {
        return getHTTPRequestIntParameter(req, name, 0);
    }

    public static int getHTTPRequestIntParameter(HttpServletRequest req, String name, int defaultValue) {
        try {
            return Integer.parseInt(req.getParameter(name).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean getHTTPRequestBoolParameter(HttpServletRequest req, String name) {
        return Boolean.parseBoolean(req.getParameter(name));
    }

    public static PrintWriter createPrintWriter(HttpServletResponse res) throws Exception {
        res.setCharacterEncoding("UTF-8");
        if (res.getContentType() == null) {
            res.setContentType("text/html;charset=UTF-8");
        }
        return res.getWriter();
    }

    private static void writeJSON(HttpServletResponse res, String text) throws Exception {
        res.setContentType("application/json;charset=UTF-8");
        PrintWriter writer = createPrintWriter(res);
        writer.print(text);
        writer.flush();
    }

    public static void flushSuccessMessageAutoClose(HttpServletRequest req, HttpServletResponse res, Object value) throws Exception {
        writeJSON(res, String.valueOf(value));
    }

    public static void flushFailureMessageAutoClose(HttpServletRequest req, HttpServletResponse res, int code, String message) throws Exception {
        flushFailureMessageAutoClose(req, res, code, message, null);
    }

    public static void flushFailureMessageAutoClose(HttpServletRequest req, HttpServletResponse res, int code, String message, JSONObject info) throws Exception {
        JSONObject reply = JSONObject.create();
        reply.put("errorCode", code);
        reply.put("errorMsg", message);
        if (info != null) {
            for (Iterator<String> it = info.keys(); it.hasNext(); ) {
                String key = it.next();
                reply.put(key, info.get(key));
            }
        }
        writeJSON(res, reply.toString());
    }

    public static void writeOutTemplate(String path, HttpServletResponse res, Map<String, Object> parameters) throws Exception {
        InputStream in = WebUtils.class.getResourceAsStream(path);
        if (in == null) {
            throw new IllegalArgumentException("no template " + path);
        }
        String page;
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            page = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            page = page.replace("${" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        res.setContentType("text/html;charset=UTF-8");
        PrintWriter writer = createPrintWriter(res);
        writer.print(page);
        writer.flush();
    }
}
