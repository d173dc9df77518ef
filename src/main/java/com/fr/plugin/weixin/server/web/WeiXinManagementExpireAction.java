/*
 * Handles cmd "expired" by throwing a RuntimeException whose message is the localized text for
 * FS-WeiXin_Expired_ERROR; it never writes a response itself.
 */
package com.fr.plugin.weixin.server.web;

import com.fr.general.Inter;
import com.fr.web.core.ActionNoSessionCMD;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinManagementExpireAction extends ActionNoSessionCMD {
	@Override
	public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
		throw new RuntimeException(Inter.getLocText("FS-WeiXin_Expired_ERROR"));
	}

	@Override
	public String getCMD() {
		return "expired";
	}
}
