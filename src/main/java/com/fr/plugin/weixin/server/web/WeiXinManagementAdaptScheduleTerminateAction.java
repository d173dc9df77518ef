/*
 * Links each stored Terminate to a WeiXinAgent. For every terminate, the agents are scanned, and
 * the first one whose secret maps through WeiXinAgentUtils.getAgentIdByAgentSecret to the
 * terminate's agent ID supplies its id as the terminate's agent index. The terminate is then
 * saved. Terminates with no match are left unchanged, and nothing is written to the response.
 */
package com.fr.plugin.weixin.server.web;

import com.fr.fs.dao.FSDAOManager;
import com.fr.general.ComparatorUtils;
import com.fr.mobile.push.entity.Terminate;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.util.WeiXinAgentUtils;
import com.fr.web.core.ActionNoSessionCMD;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 调度策略终端添加新的agentIndex项，来匹配对应的微信应用
 */
public class WeiXinManagementAdaptScheduleTerminateAction extends ActionNoSessionCMD {
    @Override
    public void actionCMD(final HttpServletRequest req, final HttpServletResponse res) throws Exception {
        List<Terminate> terminates = FSDAOManager.createSession().list(Terminate.class);
        for (Terminate terminate : terminates) {
            // The agent list is reloaded for every terminate, and each agent's ID is resolved
            // again from its secret.
            List<WeiXinAgent> agents = FSDAOManager.createSession().list(WeiXinAgent.class);
            for (WeiXinAgent agent : agents) {
                String agentIdByAgentSecret = WeiXinAgentUtils.getAgentIdByAgentSecret(agent.getSecret());
                if (ComparatorUtils.equals(terminate.getAgentID(), agentIdByAgentSecret)) {
                    terminate.setAgentIndex(agent.getId());
                    FSDAOManager.createSession().saveOrUpdate(terminate);
                    // Only the first matching agent is kept; later agents that resolve to the same
                    // ID are ignored.
                    break;
                }
            }
        }
    }

    @Override
    public String getCMD() {
        return "adapt_schedule_terminate";
    }
}
