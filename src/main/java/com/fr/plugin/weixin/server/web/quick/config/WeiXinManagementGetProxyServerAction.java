/*
 * Answers the no-session command "get_proxy_server" with a success JSON object whose proxyServer
 * field holds the value kept by the shared WeiXinManager, the value that save_proxy_server sets.
 */
package com.fr.plugin.weixin.server.web.quick.config;

import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取微信代理服务器地址
 */
public class WeiXinManagementGetProxyServerAction extends ActionNoSessionCMD {

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {

        JSONObject resultJo = WeiXinHttpUtils.createSuccessResponseJSONObject();
        // The value comes straight from the manager singleton; no request parameter is read.
        resultJo.put("proxyServer", WeiXinManager.getInstance().getProxyServer());
        WebUtils.flushSuccessMessageAutoClose(req, res, resultJo);
    }

    @Override
    public String getCMD() {
        return "get_proxy_server";
    }
}
