/*
 * Handles the "delete_agent" command: removes one stored agent record by its numeric id, then
 * mirrors that removal in the in-memory corp list and replies with either a success object or a
 * failure code and message.
 */
package com.fr.plugin.weixin.server.web.agent.management;

import com.fr.fs.dao.FSDAOManager;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinCorpManager;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinManagementDeleteAgentAction extends ActionNoSessionCMD {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception{
        // A request without an id parameter falls back to -1, which is passed unchanged to the
        // delete call.
        int id = WebUtils.getHTTPRequestIntParameter(req, "id", -1);
        if(!FSDAOManager.createSession().deleteByPrimaryKey(WeiXinAgent.class, id)){
            WebUtils.flushFailureMessageAutoClose(req,res,WeiXinConstants.ERROR_CODE_DELETE_AGENT_FAIL,"删除应用失败");
        }else{
            // The in-memory list is touched only after the store reports a successful delete, so a
            // failed delete leaves both sides as they were.
            WeiXinCorpManager.getInstance().deleteAgentInWeiXinCorpList(id);
            WebUtils.flushSuccessMessageAutoClose(req,res, WeiXinHttpUtils.createSuccessResponseJSONObject());
        }
    }

    @Override
    public String getCMD() {
        return "delete_agent";
    }
}
