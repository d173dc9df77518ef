/*
 * Performs one-key setup, command "one_key_config", for the WeiXin agent found through the secret
 * request parameter. It turns the server URL into a redirect domain, builds an OAuth home URL for
 * the agent, and pushes both through WeiXinRequest.setAgent. It then replaces or creates the agent
 * menu so that it holds a single view button opening the home URL. A failing step ends the request
 * with a failure response carrying either the WeiXin API result or a plugin error code, and
 * success is flushed only after the menu step completes.
 */
package com.fr.plugin.weixin.server.web.quick.config;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinApiConstant;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.WeiXinTokenMissedException;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.params.AgentParams;
import com.fr.plugin.weixin.server.params.MenuParams;
import com.fr.plugin.weixin.server.util.WeiXinAgentUtils;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.plugin.weixin.server.util.WeiXinRequest;
import com.fr.plugin.weixin.server.util.WeiXinUtils;
import com.fr.stable.StringUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 微信一键配置
 */
public class WeiXinOneKeyConfigAction extends ActionNoSessionCMD {

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {

        String secret = WebUtils.getHTTPRequestParameter(req, "secret");
        WeiXinAgent weiXinAgent = WeiXinAgentUtils.getAgentBySecret(secret);
        // 服务器地址
        String url = WeiXinManager.getInstance().getUrl();
        // This is checked before any remote call, so a missing server URL fails fast with
        // ERROR_CODE_GET_REPORT_SERVER_FAIL.
        if (StringUtils.isEmpty(url)) {
            WeiXinHttpUtils.doFailResponse(req, res, WeiXinConstants.ERROR_CODE_GET_REPORT_SERVER_FAIL, "报表服务器地址获取失败");
            return;
        }
        url = WeiXinUtils.getRealUrl(url);
        // The redirect domain is derived from the resolved real URL with its protocol stripped,
        // and it is sent to setAgent as the agent's redirect domain.
        String redirectDomain = WeiXinUtils.getUrlWithTopLevelDomainWithoutProtocol(url);
        // 设置应用参数需要的agentId参数
        String agentId = WeiXinAgentUtils.getAgentIdByAgentSecret(secret);
        // A null agent skips every remote call and falls to the final else, which reports
        // ERROR_CODE_GET_AGENT_FAIL.
        if (weiXinAgent != null) {
            // home_url参数
            String homeUrl = WeiXinUtils.createOAuthUrlWithId(weiXinAgent.getCorpId(), weiXinAgent.getId(),
                    WeiXinConstants.WEIXIN_PLATFORM, null);
            // 服务端接口调整参数 配置应用
            AgentParams agentParams = new AgentParams.Builder(agentId)
                    .setHomeUrl(homeUrl)
                    .setRedirectDomain(redirectDomain)
                    .build();
            // The raw API result is kept so the check below can accept either a plain success or
            // the one redirect-domain ownership error.
            JSONObject agentSettingResult = WeiXinRequest.setAgent(secret, agentParams);
            // 配置成功或仅因可信域名需认证而失败时，继续设置菜单
            if (!WeiXinRequest.isFail(agentSettingResult) || WeiXinRequest.isFail(agentSettingResult, WeiXinApiConstant.ERR_CODE_CHECK_OWNERSHIP_OF_REDIRECT_DOMAIN_FAIL)) {
                // 获取菜单
                JSONObject getMenuResult = WeiXinRequest.getMenu(secret, agentId);
                // When a menu with buttons exists, it is deleted first and then recreated. A
                // failed delete returns before any create is attempted.
                if (WeiXinRequest.isOk(getMenuResult) && getMenuResult.has("button")) {
                    // 删除
                    JSONObject deleteResult = WeiXinRequest.deleteMenu(secret, agentId);
                    if (WeiXinRequest.isFail(deleteResult)) {
                        WeiXinHttpUtils.doFailResponseWithWeiXinApiResult(req, res, deleteResult);
                        return;
                    }
                    // 创建菜单
                    JSONObject result = createMenuBtnRequest(agentId, homeUrl, secret);
                    if (WeiXinRequest.isFail(result)) {
                        WeiXinHttpUtils.doFailResponseWithWeiXinApiResult(req, res, result);
                        return;
                    }
                } else if (WeiXinRequest.isFail(getMenuResult) && getMenuResult.optInt(WeiXinApiConstant.KEY_ERR_CODE) == WeiXinApiConstant.ERR_CODE_MENU_NOT_EXISTS) {
                    // 菜单不存在，创建菜单
                    JSONObject result = createMenuBtnRequest(agentId, homeUrl, secret);
                    if (WeiXinRequest.isFail(result)) {
                        WeiXinHttpUtils.doFailResponseWithWeiXinApiResult(req, res, result);
                        return;
                    }
                } else if (WeiXinRequest.isFail(getMenuResult)) {
                    WeiXinHttpUtils.doFailResponseWithWeiXinApiResult(req, res, getMenuResult);
                    return;
                } else {
                    // This branch is reached when the getMenu result has no button list and is not
                    // a failure, for example a successful reply holding only home_url. It reports
                    // ERROR_CODE_CREATE_AGENT_MENU_FAIL instead of creating a menu.
                    WeiXinHttpUtils.doFailResponse(req, res, WeiXinConstants.ERROR_CODE_CREATE_AGENT_MENU_FAIL, "创建应用菜单失败");
                    return;
                }
            } else {
                WeiXinHttpUtils.doFailResponseWithWeiXinApiResult(req, res, agentSettingResult);
                return;
            }
            // This line is reached only after the agent and menu steps have succeeded, because
            // every failure branch above returns.
            WebUtils.flushSuccessMessageAutoClose(req, res, WeiXinHttpUtils.createSuccessResponseJSONObject());
        } else {
            WeiXinHttpUtils.doFailResponse(req, res, WeiXinConstants.ERROR_CODE_GET_AGENT_FAIL, "获取应用失败");
        }
    }

    /**
     * Sends one view-type button named WEIXIN_MENU_BUTTON_NAME that opens homeUrl. The raw API
     * result is returned for the caller to test with isFail, and a missing token surfaces as
     * WeiXinTokenMissedException.
     */
    private JSONObject createMenuBtnRequest(String agentId, String homeUrl, String secret) throws JSONException, WeiXinTokenMissedException {

        return WeiXinRequest.createMenu(secret, agentId,
                MenuParams.createOneMenuButton(new MenuParams.Button(WeiXinConstants.WEIXIN_MENU_BUTTON_NAME, WeiXinApiConstant.MENU_TYPE_VIEW, homeUrl)));
    }

    @Override
    public String getCMD() {

        return "one_key_config";
    }
}
