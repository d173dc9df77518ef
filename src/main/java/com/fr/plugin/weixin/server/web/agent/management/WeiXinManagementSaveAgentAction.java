/*
 * Handles "create_agent", which serves both creating and updating: the agentArr parameter holds a
 * JSON array of agents, and each entry is checked by the type of its corpId and secret, then by
 * name against stored agents, then saved. Each successful save is mirrored into the in-memory corp
 * list and its record id collected into agentIds in array order. The first rejected entry ends the
 * request with an error, while entries before it stay saved.
 */
package com.fr.plugin.weixin.server.web.agent.management;

import com.fr.fs.dao.FSDAOManager;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinCorpManager;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.util.WeiXinRequest;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 企业号管理-保存应用信息
 */
public class WeiXinManagementSaveAgentAction extends ActionNoSessionCMD{
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        JSONArray agentArr = new JSONArray(WebUtils.getHTTPRequestParameter(req,"agentArr"));
        JSONArray agentIdsArr = new JSONArray();
        boolean saveSuccess = true;
        for (int i = 0; i < agentArr.length(); i++) {
            // An entry without an id counts as new (-1); any other id names the record to update.
            int id = agentArr.optJSONObject(i).optInt("id", -1);
            String agentName = agentArr.optJSONObject(i).optString("agentName");
            String corpId = agentArr.optJSONObject(i).optString("corpId");
            String secret = agentArr.optJSONObject(i).optString("secret");

            // A management-group type and an unknown type each stop the request with their own
            // error code; any other type is stored on the agent.
            int type = WeiXinRequest.checkCorpIdType(corpId, secret);
            if(type == WeiXinConstants.WEIXIN_AGENT_TYPE_MANAGEMENT_GROUP) {
                WebUtils.flushFailureMessageAutoClose(req, res, WeiXinConstants.ERROR_CODE_SECRET_NOT_ADAPTED, "您当前应用的secret为管理组secret，为了您正常使用微信集成功能，请替换为应用secret");
                return;
            }
            if(type == WeiXinConstants.WEIXIN_AGENT_TYPE_UNKNOWN) {
                WebUtils.flushFailureMessageAutoClose(req, res, WeiXinConstants.ERROR_CODE_SECRET_UNKNOWN_ADAPTED, "网络异常或者请确认当前使用的CorpId和Secret是否正确(若为管理组密钥，请改为应用Secret)");
                return;
            }

            // Stored agents are listed afresh for each entry, so names saved by earlier entries of
            // the same array also count as taken.
            List<WeiXinAgent> agentList = FSDAOManager.createSession().list(WeiXinAgent.class);
            for (WeiXinAgent agent : agentList) {
                // A new agent (id -1) clashes with any stored agent of the same name.
                if(ComparatorUtils.equals(agent.getAgentName(),agentName) && id == -1){
                    WebUtils.flushFailureMessageAutoClose(req, res, WeiXinConstants.ERROR_CODE_AGENT_NAME_DUPLICATED, "应用名称已存在");
                    return;
                }
                //修改agent请求保存，若修改名称，与其他重复则提示
                if(id != -1 && ComparatorUtils.equals(agent.getAgentName(),agentName) && id != agent.getId()){
                    WebUtils.flushFailureMessageAutoClose(req, res, WeiXinConstants.ERROR_CODE_AGENT_NAME_DUPLICATED, "应用名称已存在");
                    return;
                }
            }

            WeiXinAgent agent = new WeiXinAgent(agentName, corpId, secret, type);
            // The reply lists whatever id the agent holds after the save below, not the id sent
            // in.
            agent.setId(id);
            if(FSDAOManager.createSession().saveOrUpdate(agent)){
                // The in-memory corp list receives an add for new agents and an update for
                // existing ones, and only after the store reports success.
                if(id == -1){
                    WeiXinCorpManager.getInstance().addAgentToWeiXinCorpList(agent);
                }else{
                    WeiXinCorpManager.getInstance().updateAgentInWeiXinCorpList(agent);
                }
                agentIdsArr.put(agent.getId());
            }else{
                saveSuccess = false;
                // A failed store skips the remaining entries and reports a save error in place of
                // agentIds.
                break;
            }
        }
        if(saveSuccess) {
            JSONObject jsonObject = JSONObject.create();
            jsonObject.put(WeiXinConstants.KEY_PLUGIN_ERROR_CODE, WeiXinConstants.ERROR_CODE_OK);
            jsonObject.put("agentIds",agentIdsArr);
            WebUtils.flushSuccessMessageAutoClose(req,res,jsonObject);
        }else{
            WebUtils.flushFailureMessageAutoClose(req, res, WeiXinConstants.ERROR_CODE_SAVE_AGENT_FAIL, "存储应用信息失败");
        }
    }

    @Override
    public String getCMD() {
        return "create_agent";
    }
}
