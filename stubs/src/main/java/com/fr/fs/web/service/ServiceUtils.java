// Stand-in for the host's API: the session's signed-in user (standin.HostServer's op=fs_signin).
package com.fr.fs.web.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ServiceUtils {
    public static final long NO_AUTHENTICATED_USER = -1;

    public static long getCurrentUserID(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        Object id = session == null ? null : session.getAttribute("fr_userid");
        return id instanceof Long ? (Long) id : NO_AUTHENTICATED_USER;
    }

    public static void recordSignIn(HttpServletRequest req) {
    }
}
