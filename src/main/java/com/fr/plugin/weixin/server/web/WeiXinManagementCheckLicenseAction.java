/*
 * Reports whether the plugin license with this ID is available, as the boolean authorizedLicense
 * inside WeiXinHttpUtils' success object. The reply is a success message even when the license is
 * unavailable, so callers must read the flag.
 */
package com.fr.plugin.weixin.server.web;

import com.fr.json.JSONObject;
import com.fr.plugin.PluginLicense;
import com.fr.plugin.PluginLicenseManager;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinManagementCheckLicenseAction extends ActionNoSessionCMD {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        PluginLicense license = PluginLicenseManager.getInstance().getPluginLicenseByID("com.fr.wei.plugin.weixinManager");
        JSONObject jsonObject = WeiXinHttpUtils.createSuccessResponseJSONObject();
        jsonObject.put("authorizedLicense", license.isAvailable());
        WebUtils.flushSuccessMessageAutoClose(req, res, jsonObject);
    }


    @Override
    public String getCMD() {
        return "check_license";
    }
}
