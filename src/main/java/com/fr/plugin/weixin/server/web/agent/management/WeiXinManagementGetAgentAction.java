/*
 * Handles "get_agent": loads every stored agent, optionally cuts a window out of that list with
 * the startIdx and count parameters, and replies with the window as agentList plus the full number
 * of agents as total. A caller can page through agents by moving startIdx and reading total to
 * know when to stop.
 */
package com.fr.plugin.weixin.server.web.agent.management;

import com.fr.fs.dao.FSDAOManager;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  管理微信应用——获取应用列表
 */
public class WeiXinManagementGetAgentAction extends ActionNoSessionCMD {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        int startIdx = WebUtils.getHTTPRequestIntParameter(req, "startIdx",-1);
        int count = WebUtils.getHTTPRequestIntParameter(req,"count",-1);
        List<WeiXinAgent> weiXinAgents = FSDAOManager.createSession().list(WeiXinAgent.class);
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = WeiXinHttpUtils.createSuccessResponseJSONObject();
        // With both parameters absent (each -1) every agent is returned; any other mix, such as
        // only one of them given, leaves agentList empty while total is still filled in.
        if (startIdx == -1 && count == -1){
            for (WeiXinAgent agent:weiXinAgents){
                jsonArray.put(agent.toJSONObject());
            }
        } else if(startIdx > -1 && count > -1) {
            // The end of the window is clamped to the list size, e.g. startIdx 10 and count 10
            // with 15 agents gives indexes 10 to 14; a startIdx at or past the end gives no
            // entries.
            int total = Math.min(startIdx + count,weiXinAgents.size());
            for (int i = startIdx;i < total;i ++){
                jsonArray.put(weiXinAgents.get(i).toJSONObject());
            }
        }
        jsonObject.put("total",weiXinAgents.size());
        jsonObject.put("agentList",jsonArray);
        WebUtils.flushSuccessMessageAutoClose(req,res,jsonObject);
    }

    @Override
    public String getCMD() {
        return "get_agent";
    }
}
