/*
 * Gives the client the corp ID and an agent JS ticket for the agent named by the "sb" parameter.
 * The ticket comes from WeiXinTicketUtils.getAgentTicket using that agent's secret, and the reply
 * is built on WeiXinHttpUtils' success object. When sb is empty or matches no agent, the
 * get-jsTicket failure code is flushed instead.
 */
package com.fr.plugin.weixin.server.web;

import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.util.WeiXinAgentUtils;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.plugin.weixin.server.util.WeiXinTicketUtils;
import com.fr.stable.StringUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取jsTicket的接口
 */
public class WeiXinGetJsTicketAction extends ActionNoSessionCMD {


    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String encodeString = WebUtils.getHTTPRequestParameter(req, "sb");
        if (StringUtils.isNotEmpty(encodeString)) {
            //判断签名是否正确
            WeiXinAgent agent = WeiXinAgentUtils.getAgentByCheckMD5(encodeString);
            if (agent != null) {
                String secret = agent.getSecret();
                String corpId = agent.getCorpId();
                // Only the secret is used to obtain the ticket; corpId is copied into the reply
                // but plays no part in fetching it. WeiXinManagementService registers this action
                // inside WeiXinTokenMissHandleAction, so a WeiXinTokenMissedException raised here
                // becomes a token-missed failure reply.
                String agentTicket = WeiXinTicketUtils.getAgentTicket(secret);
                JSONObject resJSON = WeiXinHttpUtils.createSuccessResponseJSONObject();
                resJSON.put("corpId", corpId);
                resJSON.put("jsTicket", agentTicket);
                WebUtils.flushSuccessMessageAutoClose(req, res, resJSON);
                return;
            }
        }
        WebUtils.flushFailureMessageAutoClose(req, res, WeiXinConstants.ERROR_CODE_GET_JSTICKET_FAIL, "获取jsTicket失败");
    }

    @Override
    public String getCMD() {
        return "get_ticket";
    }
}
