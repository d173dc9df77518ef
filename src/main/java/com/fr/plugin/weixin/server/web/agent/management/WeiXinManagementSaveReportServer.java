/*
 * Handles "save_report_server": reads the reportServer parameter, cuts off any query string, sets
 * it on the manager singleton, then writes the whole manager out as a resource and replies
 * according to whether that write succeeded.
 */
package com.fr.plugin.weixin.server.web.agent.management;

import com.fr.base.FRContext;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.stable.StringUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinManagementSaveReportServer extends ActionNoSessionCMD{
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception{
        String serverUrl = WebUtils.getHTTPRequestParameter(req, "reportServer");
        // An empty or missing parameter leaves the current URL unchanged, yet the manager is still
        // written out below.
        if(StringUtils.isNotEmpty(serverUrl)) {
            if (serverUrl.contains("?")) {
                // Everything from the first question mark on is dropped, e.g. "server/path?op=x"
                // becomes "server/path".
                serverUrl = serverUrl.substring(0, serverUrl.indexOf("?"));
            }
            WeiXinManager.getInstance().setUrl(serverUrl);
        }
        if(!FRContext.getCurrentEnv().writeResource(WeiXinManager.getInstance())) {
            WebUtils.flushFailureMessageAutoClose(req, res, WeiXinConstants.ERROR_CODE_SAVE_REPORT_SERVER_FAIL, "存储报表服务器地址失败");
        }else {
            WebUtils.flushSuccessMessageAutoClose(req, res, WeiXinHttpUtils.createSuccessResponseJSONObject());
        }
    }

    @Override
    public String getCMD() {
        return "save_report_server";
    }
}
