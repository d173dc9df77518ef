/*
 * Handles "save_proxy_server". It stores the proxyServer request parameter on the shared
 * WeiXinManager, then persists the whole manager through the current environment's writeResource.
 * It answers with a success object, or with ERROR_CODE_SAVE_PROXY_SERVER_FAIL when the write
 * returns false.
 */
package com.fr.plugin.weixin.server.web.quick.config;

import com.fr.base.FRContext;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 修改微信代理服务器地址
 */
public class WeiXinManagementSaveProxyServerAction extends ActionNoSessionCMD {

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {

        String proxyServerStr = WebUtils.getHTTPRequestParameter(req, "proxyServer");
        // The value is set on the manager before the write, and nothing here undoes it if the
        // write fails.
        WeiXinManager.getInstance().setProxyServer(proxyServerStr);

        // A false return is reported as a failure response, while any exception from the write
        // propagates out of actionCMD.
        if (!FRContext.getCurrentEnv().writeResource(WeiXinManager.getInstance())) {
            WebUtils.flushFailureMessageAutoClose(req, res, WeiXinConstants.ERROR_CODE_SAVE_PROXY_SERVER_FAIL, "存储代理服务器地址失败");
        } else {
            WebUtils.flushSuccessMessageAutoClose(req, res, WeiXinHttpUtils.createSuccessResponseJSONObject());
        }
    }

    @Override
    public String getCMD() {
        return "save_proxy_server";
    }
}
