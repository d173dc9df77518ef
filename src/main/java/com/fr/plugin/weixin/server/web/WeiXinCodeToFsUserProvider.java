/*
 * Resolves a platform user name for the auto-login flow. dealWithAutoLoginRequest exchanges the
 * request's code for a WeiXin user id through WeiXinRequest, fetches that user's details, and maps
 * them to a platform user through WeiXinManager. The agent behind each request is found from the
 * "sb" parameter. canHandleRequest and getApiJsPath use the same lookup to decide whether this
 * provider claims a request and serves its script. The three deprecated methods return null.
 */
package com.fr.plugin.weixin.server.web;

import com.fr.json.JSONObject;
import com.fr.mobile.fun.impl.AbstractCodeToFsUserProvider;
import com.fr.plugin.PluginLicenseManager;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.util.WeiXinAgentUtils;
import com.fr.plugin.weixin.server.util.WeiXinRequest;
import com.fr.web.utils.WebUtils;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinCodeToFsUserProvider extends AbstractCodeToFsUserProvider {
    private static final int CURRENT_LEVEL = 1;
    private static final int PRIORITY_LEVEL = 999;
    private static final String RESOURCE_PATH = "/com/fr/plugin/weixin/dist/js/weiXinCustomApi.min.js";

    @Override
    public int currentAPILevel() {
        return CURRENT_LEVEL;
    }

    @Deprecated
    @Override
    public String code2FsUserName(String code) throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public JSONObject code2FSUserName(String state) throws Exception {
        return null;
    }

    @Override
    public JSONObject dealWithAutoLoginRequest(HttpServletRequest req, HttpServletResponse res) throws Exception {
        JSONObject jsonObject = JSONObject.create();
        // Work is done only when the plugin license with this ID is available. Otherwise the reply
        // holds only an error code and a URL-encoded message.
        if (PluginLicenseManager.getInstance().getPluginLicenseByID("com.fr.wei.plugin.weixinManager").isAvailable()) {
            String code = WebUtils.getHTTPRequestParameter(req, "code");

            WeiXinAgent agent = WeiXinAgentUtils.getAgentByCheckMD5(WebUtils.getHTTPRequestParameter(req, "sb"));
            // With no matching agent the secret stays empty, and it is still passed to
            // getUserInfoByCode.
            String secret = "";
            if (agent != null) {
                secret = agent.getSecret();
            }
            JSONObject userInfoByCodeJSON = WeiXinRequest.getUserInfoByCode(code, secret);
            // If the lookup returns null or lacks UserId, the returned object stays empty, with
            // neither fs_userName nor errorCode.
            if (null != userInfoByCodeJSON && userInfoByCodeJSON.has("UserId")) {
                JSONObject userDetailInfoJSONObject = WeiXinRequest.getDetailUserInfoByUserId(secret, userInfoByCodeJSON.optString("UserId"));
                jsonObject.put("fs_userName", WeiXinManager.getInstance().weiXinInfo2FSUser(userDetailInfoJSONObject));
                // pushState, which is WeiXinManager.STATE from getState, is added only when
                // isRequestFromPushAction accepts the request.
                if (isRequestFromPushAction(req)) {
                    jsonObject.put("pushState", getState());
                }
            }
        } else {
            jsonObject.put("errorCode", 11100016);
            jsonObject.put("errorMsg", URLEncoder.encode("您未购买微信集成功能，无法进行单一登录", "utf-8"));
        }
        return jsonObject;
    }

    @Deprecated
    @Override
    public JSONObject getSignature(final JSONObject jsonObject) throws Exception {
        return null;
    }

    @Override
    public boolean canHandleRequest(HttpServletRequest request) {
        WeiXinAgent agent = WeiXinAgentUtils.getAgentByCheckMD5(WebUtils.getHTTPRequestParameter(request, "sb"));
        return null != agent;
    }

    @Override
    public String getApiJsPath(HttpServletRequest request) {
        // The bundled script path is returned only when "sb" resolves to an agent; otherwise the
        // result is null.
        if (canHandleRequest(request)) {
            return RESOURCE_PATH;
        }
        return null;
    }

    @Override
    public String getState() {
        return WeiXinManager.STATE;
    }
}
