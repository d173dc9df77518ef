/*
 * Forwards a GET request to the path parameter and writes the fetched result back as a success
 * response. The path must be a full URL under either the configured WeiXin API base URL or the
 * default one; a missing or other path is refused. A refused path or any exception from the
 * request ends in a failure response carrying the debugger error code.
 */
package com.fr.plugin.weixin.debugger;

import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.plugin.weixin.server.util.WeiXinRequestUrl;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinDebuggerReqAction extends ActionNoSessionCMD {

    public WeiXinDebuggerReqAction() {

    }

    @Override
    public void actionCMD(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
        String path = WebUtils.getHTTPRequestParameter(httpServletRequest, "path");
        // 只转发到微信接口(或设置的代理服务器)
        if (path == null || !(path.startsWith(WeiXinRequestUrl.getInstance().getBaseUrl() + "/")
                || path.startsWith(WeiXinRequestUrl.DEFAULT_BASE_URL + "/"))) {
            WebUtils.flushFailureMessageAutoClose(httpServletRequest, httpServletResponse, DebuggerConstants.ERROR_CODE_DEBUGGER, "微信Debug请求失败:只能请求微信接口地址");
            return;
        }

        try {
            WebUtils.flushSuccessMessageAutoClose(httpServletRequest, httpServletResponse,
                    WeiXinHttpUtils.httpRequest(path, "GET", null));
        } catch (Exception e) {
            WebUtils.flushFailureMessageAutoClose(httpServletRequest, httpServletResponse, DebuggerConstants.ERROR_CODE_DEBUGGER, "微信Debug请求失败:" + e.getMessage());
        }
    }

    @Override
    public String getCMD() {
        return "debugger_req";
    }
}
