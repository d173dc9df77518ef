/*
 * Serves the no-session command "create_entry_url". It reads corpId, id, platform and fileName
 * from the request, builds an OAuth entry URL from them through WeiXinUtils, and returns that URL
 * under the oauthUrl key of a success JSON object.
 */
package com.fr.plugin.weixin.server.web.quick.config;

import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.plugin.weixin.server.util.WeiXinUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 创建应用入口URL
 */
public class WeiXinManagementCreateEntryUrlAction extends ActionNoSessionCMD {

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {

        String corpId = WebUtils.getHTTPRequestParameter(req, "corpId");
        int id = WebUtils.getHTTPRequestIntParameter(req, "id");

        int platform = WebUtils.getHTTPRequestIntParameter(req, "platform");
        String fileName = WebUtils.getHTTPRequestParameter(req, "fileName");
        // The same helper is called by one_key_config with a null fileName to build the agent home
        // URL, so both entry points share one URL format.
        String url = WeiXinUtils.createOAuthUrlWithId(corpId, id, platform, fileName);
        JSONObject resultJo = WeiXinHttpUtils.createSuccessResponseJSONObject();
        resultJo.put("oauthUrl", url);
        WebUtils.flushSuccessMessageAutoClose(req, res, resultJo);
    }

    @Override
    public String getCMD() {
        return "create_entry_url";
    }
}
