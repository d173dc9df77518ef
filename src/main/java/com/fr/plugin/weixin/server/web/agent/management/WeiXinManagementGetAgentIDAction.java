/*
 * Handles "get_weixin_agentid": walks every corp in the in-memory corp list and each agent under
 * it, producing one text/value pair per agent for a client to choose from. The text joins the
 * agent name and its agentId with a hyphen, while the value is the stored record id. The reply is
 * a bare array rather than the usual success object.
 */
package com.fr.plugin.weixin.server.web.agent.management;

import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinCorpManager;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.entity.WeiXinCorp;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  获取各企业下应用的agentId列表
 */
public class WeiXinManagementGetAgentIDAction extends ActionNoSessionCMD {
    @Override
    public String getCMD() {
        return "get_weixin_agentid";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // 等待启动线程加载完企业与应用信息
        WeiXinManager.getInstance().getThreadFromMap(WeiXinConstants.WEIXIN_START_UP_THREAD).join();
        JSONArray json = JSONArray.create();
        List<WeiXinCorp> weiXinCorpList = WeiXinCorpManager.getInstance().getCorpList();
        for (WeiXinCorp corp : weiXinCorpList) {
            for (WeiXinAgent agent : corp.getAgentList()){
                JSONObject object = JSONObject.create();
                object.put("text", agent.getAgentName() + "-" + agent.obtainAgentId());
                object.put("value", agent.getId());
                json.put(object);
            }
        }
        WebUtils.flushSuccessMessageAutoClose(req, res, json);
    }
}
