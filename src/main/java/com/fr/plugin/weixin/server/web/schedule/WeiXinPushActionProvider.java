/*
 * Pushes a scheduled task's result to enterprise WeChat when the task's terminate is the WeChat
 * one. doAction resolves the terminate's agent index to a stored app, builds one message with an
 * entry URL signed by that app's secret, turns each report user into the WeChat ids linked to
 * them, and sends the message in batches of at most MAX_PUSH_USERS_NUM ids. Failures are logged,
 * never thrown, so the scheduler's other push actions still run.
 */
package com.fr.plugin.weixin.server.web.schedule;

import com.fr.general.FRLogger;
import com.fr.json.JSONObject;
import com.fr.mobile.push.entity.Terminate;
import com.fr.plugin.weixin.server.WeiXinApiConstant;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.entity.msg.WeiXinMessage;
import com.fr.plugin.weixin.server.util.WeiXinAgentUtils;
import com.fr.plugin.weixin.server.util.WeiXinRequest;
import com.fr.plugin.weixin.server.util.WeiXinUtils;
import com.fr.schedule.output.ExtraPushActionProvider;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时调度推送到企业微信：每个微信终端对应一个应用，消息发给匹配到的微信用户
 */
public class WeiXinPushActionProvider implements ExtraPushActionProvider {

    /**
     * The one shared instance; the private constructor below means callers always go through
     * getInstance.
     */
    private static final WeiXinPushActionProvider INSTANCE = new WeiXinPushActionProvider();

    private WeiXinPushActionProvider() {
    }

    public static WeiXinPushActionProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Runs for every terminate of a push; any terminate whose type is not TERMINATE_WEIXIN is
     * ignored without logging.
     */
    @Override
    public void doAction(JSONObject json, Terminate terminate, List<String> users) {
        if (terminate.getTerminate() != WeiXinConstants.TERMINATE_WEIXIN) {
            return;
        }
        try {
            // The terminate stores the agent index as a long, and it is cut to int for the lookup;
            // a terminate never linked to an app finds no agent and is logged.
            WeiXinAgent agent = WeiXinAgentUtils.getAgentById((int) terminate.getAgentIndex());
            if (agent == null) {
                FRLogger.getLogger().error("微信推送失败：找不到应用" + terminate.getAgentIndex());
                return;
            }
            String agentId = agent.obtainAgentId();
            // The message and its URL are built once, before any user lookup, and the same object
            // is reused for every batch.
            String url = WeiXinUtils.createEntryUrl(agent.getSecret(), json);
            WeiXinMessage message = WeiXinMessage.create(json, agent, url, agentId);
            // 没有对应微信用户的报表用户不推送
            List<String> weiXinUsers = new ArrayList<String>();
            for (String user : users) {
                // The WeChat info may hold several ids joined by "|"; each is added as returned,
                // so an id linked to two report users appears twice, and users with no link add
                // nothing.
                String weiXinInfo = WeiXinManager.getInstance().fsUser2WeiXinInfo(user);
                if (StringUtils.isNotEmpty(weiXinInfo)) {
                    for (String weiXinUser : weiXinInfo.split("\\|")) {
                        weiXinUsers.add(weiXinUser);
                    }
                }
            }
            // 每次最多发给MAX_PUSH_USERS_NUM个用户
            for (int i = 0; i < weiXinUsers.size(); i += WeiXinApiConstant.MAX_PUSH_USERS_NUM) {
                // Batches are subList views; for example 5 ids with a batch size of 2 are sent as
                // 2, 2 and 1.
                List<String> part = weiXinUsers.subList(i, Math.min(i + WeiXinApiConstant.MAX_PUSH_USERS_NUM, weiXinUsers.size()));
                StringBuilder toUsers = new StringBuilder();
                for (String weiXinUser : part) {
                    // Joins a batch as "a|b|c", the form the send call takes for its recipients.
                    if (toUsers.length() > 0) {
                        toUsers.append("|");
                    }
                    toUsers.append(weiXinUser);
                }
                JSONObject result = WeiXinRequest.sendMessageToUser(message, agent.getSecret(), toUsers.toString());
                // A failed reply only logs that batch and the loop goes on with the next one.
                if (!WeiXinRequest.isOk(result)) {
                    FRLogger.getLogger().error("微信推送失败:" + result);
                }
            }
        } catch (Exception e) {
            // An exception, such as a failed request, ends the remaining batches and only its
            // message is logged.
            FRLogger.getLogger().error(e.getMessage());
        }
    }
}
