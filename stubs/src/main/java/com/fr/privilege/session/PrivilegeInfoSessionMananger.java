// Stand-in for the host's API (compile only): signs a user in to the session.
package com.fr.privilege.session;

import com.fr.fs.privilege.base.FServicePrivilegeLoader;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PrivilegeInfoSessionMananger {
    public static void login(FServicePrivilegeLoader loader, HttpSession session, HttpServletResponse res) {
        session.setAttribute("fr_username", loader.getUsername());
    }
}
