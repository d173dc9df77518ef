/*
 * Tests a candidate proxy server under the command "test_proxy_server". It sends a GET to the
 * access-token URL built from the proxyServer request parameter and does not save that parameter
 * anywhere.
 */
package com.fr.plugin.weixin.server.web.quick.config;

import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinApiConstant;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.plugin.weixin.server.util.WeiXinRequestUrl;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 测试微信代理服务器连接是否可用
 */
public class WeiXinProxyTestConnectionAction extends ActionNoSessionCMD {

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {

        String proxyServerStr = WebUtils.getHTTPRequestParameter(req, "proxyServer");

        JSONObject result = WeiXinHttpUtils.httpRequest(WeiXinRequestUrl.getInstance().getAccessToken(proxyServerStr),
                "GET", null);
        // Any reply that carries the KEY_ERR_CODE key counts as reachable, even one whose code
        // reports an API error, because only the key's presence is checked. A null result or a
        // reply without the key reports ERROR_CODE_PROXY_SERVER_CONNECTED_FAIL.
        if (result != null && result.has(WeiXinApiConstant.KEY_ERR_CODE)) {
            WebUtils.flushSuccessMessageAutoClose(req, res, WeiXinHttpUtils.createSuccessResponseJSONObject());
        } else {
            WebUtils.flushFailureMessageAutoClose(req, res, WeiXinConstants.ERROR_CODE_PROXY_SERVER_CONNECTED_FAIL, "微信代理服务器测试连接失败");
        }
    }

    @Override
    public String getCMD() {
        return "test_proxy_server";
    }
}
