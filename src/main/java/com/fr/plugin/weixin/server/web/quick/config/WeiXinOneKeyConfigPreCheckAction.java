/*
 * Answers "one_key_config_pre_check" by reporting whether the agent found through the secret
 * request parameter already has a menu configured remotely. It fetches the menu with
 * WeiXinRequest.getMenu and replies with exists true or false alongside ERROR_CODE_OK. API
 * failures other than a missing menu are passed back unchanged, and a secret with no matching
 * agent yields ERROR_CODE_GET_AGENT_FAIL.
 */
package com.fr.plugin.weixin.server.web.quick.config;

import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinApiConstant;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.util.WeiXinAgentUtils;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.plugin.weixin.server.util.WeiXinRequest;
import com.fr.stable.StringUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 判断应用菜单是否存在
 */
public class WeiXinOneKeyConfigPreCheckAction extends ActionNoSessionCMD {

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {

        String secret = WebUtils.getHTTPRequestParameter(req, "secret");
        WeiXinAgent weiXinAgent = WeiXinAgentUtils.getAgentBySecret(secret);
        // 设置应用参数需要的agentId参数
        String agentId = WeiXinAgentUtils.getAgentIdByAgentSecret(secret);
        if (weiXinAgent != null) {
            // 远程获取应用菜单
            JSONObject jo = JSONObject.create();
            JSONObject getMenuResult = WeiXinRequest.getMenu(secret, agentId);
            // Unlike one_key_config, a home_url on its own also counts as configured here, so a
            // reply with home_url but no button gives exists true.
            if (WeiXinRequest.isOk(getMenuResult)) {
                // 存在菜单按钮或主页地址即视为已配置
                boolean menuExists = false;
                if (getMenuResult.has("button")) {
                    menuExists = true;
                }
                if (StringUtils.isNotEmpty(getMenuResult.optString("home_url"))) {
                    menuExists = true;
                }
                if (menuExists) {
                    jo.put(WeiXinConstants.KEY_PLUGIN_ERROR_CODE, WeiXinConstants.ERROR_CODE_OK);
                    jo.put("exists", true);
                    WebUtils.flushSuccessMessageAutoClose(req, res, jo);
                } else {
                    jo.put(WeiXinConstants.KEY_PLUGIN_ERROR_CODE, WeiXinConstants.ERROR_CODE_OK);
                    jo.put("exists", false);
                    WebUtils.flushSuccessMessageAutoClose(req, res, jo);
                }
                return;
            } else if (WeiXinRequest.isFail(getMenuResult)) {
                // A missing menu is not an error for this check; it is answered as a success with
                // exists false.
                if (getMenuResult.optInt(WeiXinApiConstant.KEY_ERR_CODE) == WeiXinApiConstant.ERR_CODE_MENU_NOT_EXISTS) {
                    jo.put(WeiXinConstants.KEY_PLUGIN_ERROR_CODE, WeiXinConstants.ERROR_CODE_OK);
                    jo.put("exists", false);
                    WebUtils.flushSuccessMessageAutoClose(req, res, jo);
                } else {
                    WeiXinHttpUtils.doFailResponseWithWeiXinApiResult(req, res, getMenuResult);
                }
                return;
            }
            // This line is reached only when getMenu reports neither ok nor failure, and it
            // answers with ERROR_CODE_GET_MENU_FAIL.
            WeiXinHttpUtils.doFailResponse(req, res, WeiXinConstants.ERROR_CODE_GET_MENU_FAIL, "获取菜单失败");
        } else {
            WeiXinHttpUtils.doFailResponse(req, res, WeiXinConstants.ERROR_CODE_GET_AGENT_FAIL, "获取应用失败");
        }
    }

    @Override
    public String getCMD() {

        return "one_key_config_pre_check";
    }
}
