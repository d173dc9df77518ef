/*
 * Handles "get_report_server": replies with the report server URL currently held by the manager
 * singleton, placed under reportServerUrl in the standard success object.
 */
package com.fr.plugin.weixin.server.web.agent.management;

import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinManagementGetReportServerAction extends ActionNoSessionCMD {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception{
        JSONObject jsonObject = WeiXinHttpUtils.createSuccessResponseJSONObject();
        // The value comes from memory as last set, for instance by the save_report_server command,
        // and is not reread from storage here.
        jsonObject.put("reportServerUrl", WeiXinManager.getInstance().getUrl());
        WebUtils.flushSuccessMessageAutoClose(req,res,jsonObject);
    }

    @Override
    public String getCMD() {
        return "get_report_server";
    }
}
