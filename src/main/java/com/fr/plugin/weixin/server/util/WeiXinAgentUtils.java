/*
 * Looks up stored application records and moves older configuration onto them. Lookups load
 * WeiXinAgent rows through FSDAOManager sessions and return the first match or null, while
 * getAgentIdByToken asks the remote agent list for an id instead. adaptWeiXinGroupSecret saves an
 * agent built from an existing corp id and secret and then runs adaptWeiXinAgentList. That method
 * adds the agentIndex column to the TERMINATE table when it is absent, and links scheduled push
 * outputs to that agent or creates placeholder agents for them.
 */
package com.fr.plugin.weixin.server.util;

import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.tableObject.Column;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.fs.dao.FSDAOManager;
import com.fr.fs.dao.properties.ScheduleDAOProperties;
import com.fr.general.ComparatorUtils;
import com.fr.general.FRLogger;
import com.fr.general.Inter;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.mobile.push.entity.PushMSGOutputFileAction;
import com.fr.mobile.push.entity.Terminate;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinTokenMissedException;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.schedule.output.FileActionList;
import com.fr.schedule.output.ScheduledOutput;
import com.fr.schedule.task.ScheduleTask;
import com.fr.schedule.util.ScheduleDaoUtils;
import com.fr.stable.StringUtils;
import com.fr.third.javax.annotation.Nullable;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class WeiXinAgentUtils {
    private static final String TABLE_NAME_TERMINATE = "TERMINATE";
    private static final String AGENT_INDEX_COLUMN_NAME = "agentIndex";

    private WeiXinAgentUtils() {
    }

    @Nullable
    public static WeiXinAgent getAgentById(int id) {
        // Only the first row with the given id is returned; an empty result gives null.
        List<WeiXinAgent> wxAgentList = FSDAOManager.createSession().listByFieldValue(WeiXinAgent.class, "id", id);
        if (!wxAgentList.isEmpty()) {
            return wxAgentList.get(0);
        }
        return null;
    }

    @Nullable
    public static WeiXinAgent getAgentBySecret(String secret) {
        // Loads every agent and scans them in stored order, so when secrets are duplicated the
        // first one wins; gives null when none matches.
        List<WeiXinAgent> weiXinAgents = FSDAOManager.createSession().list(WeiXinAgent.class);
        for (WeiXinAgent agent : weiXinAgents) {
            if (ComparatorUtils.equals(agent.getSecret(), secret)) {
                return agent;
            }
        }
        return null;
    }

    /**
     * 根据agentSecret获取agentId
     */
    public static String getAgentIdByAgentSecret(String agentSecret) throws WeiXinTokenMissedException {
        // The token request happens first; if it throws WeiXinTokenMissedException, no agent list
        // is fetched.
        String agentToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        return getAgentIdByToken(agentToken);
    }

    /**
     * Returns the "agentid" of the first entry of the "agentlist" array. An error result, a
     * missing array or an empty array all give the empty string, and later entries are ignored.
     */
    public static String getAgentIdByToken(String accessToken) {
        JSONObject result = WeiXinRequest.getAgentListWithToken(accessToken);
        if (WeiXinRequest.isOk(result)) {
            JSONArray agentList = result.optJSONArray("agentlist");
            if (agentList != null) {
                JSONObject obj = agentList.optJSONObject(0);
                if (obj != null) {
                    return obj.optString("agentid");
                }
            }
        }
        return "";
    }

    /**
     * 适配定时任务中定时输出中的默认微信应用
     */
    public static void adaptWeiXinAgentList(WeiXinAgent corpAgent) {
        Connection connection = null;
        try {
            // This connection serves only the column check below; it is closed in the finally
            // block whether or not the pass succeeds.
            connection = ScheduleDAOProperties.getInstance().createDatabaseConnection().createConnection();
            //数据库没有该字段则加上该字段，新加字段指代该微信任务是来源于哪个微信agent
            if (!ScheduleDaoUtils.findColumnInTable(TABLE_NAME_TERMINATE, AGENT_INDEX_COLUMN_NAME, connection)) {
                List<Column> columns = new ArrayList<Column>();
                columns.add(new Column(AGENT_INDEX_COLUMN_NAME, Types.INTEGER, new ColumnSize(255), -1, true, false, false));
                ScheduleDaoUtils.addColumns4NewConnection(columns, TABLE_NAME_TERMINATE);
            }
            // Counter appended to the localized default name of each placeholder agent created,
            // starting at 1.
            int defaultAgentIndex = 1;
            // Agent ids already visited across all tasks. A terminate whose id was seen before is
            // passed over, and a terminate with an empty agent id is never handled.
            List<String> agentIdList = new ArrayList<String>();
            //获取所有定时输出
            List<ScheduleTask> scheduleTasks = FSDAOManager.createSession().list(ScheduleTask.class);
            for (ScheduleTask scheduleTask : scheduleTasks) {
                ScheduledOutput scheduledOutput = scheduleTask.getScheduledOutput();
                if (scheduledOutput != null) {
                    FileActionList fileAction = scheduledOutput.getOutputFileActionList();
                    if (fileAction != null) {
                        long actionId = fileAction.getId();
                        // Only the first push action stored under this action list is examined.
                        List<PushMSGOutputFileAction> scheduleAgents = FSDAOManager.createSession().listByFieldValue(PushMSGOutputFileAction.class, "actionListId", actionId);
                        if (!scheduleAgents.isEmpty()) {
                            PushMSGOutputFileAction msgFileAction = scheduleAgents.get(0);
                            List<Terminate> terminateList = msgFileAction.getTerminate();
                            for (Terminate terminate : terminateList) {
                                String agentId = terminate.getAgentID();
                                if (StringUtils.isNotEmpty(agentId) && !agentIdList.contains(agentId)) {
                                    agentIdList.add(agentId);
                                    //只处理type为32且尚未关联agent的terminate
                                    if (ComparatorUtils.equals(terminate.getTerminate(), WeiXinConstants.TERMINATE_WEIXIN) && (ComparatorUtils.equals(terminate.getAgentIndex(), -1) || ComparatorUtils.equals(terminate.getAgentIndex(), 0))) {
                                        //企业微信agent直接关联到当前agent
                                        if (ComparatorUtils.equals(corpAgent.getType(), WeiXinConstants.WEIXIN_AGENT_TYPE_CORP)) {
                                            // The terminate takes the id of the passed agent and
                                            // is saved at once.
                                            terminate.setAgentIndex(corpAgent.getId());
                                            FSDAOManager.createSession().saveOrUpdate(terminate);
                                        } else {
                                            //添加默认的微信agent
                                            WeiXinAgent weiXinAgent = new WeiXinAgent(Inter.getLocText("FS-WeiXin_Default_Schedule_Agent_Name") + defaultAgentIndex, corpAgent.getCorpId(), WeiXinConstants.WEIXIN_EMPTY_STRING, WeiXinConstants.WEIXIN_AGENT_TYPE_UNEFFECTED);
                                            // The placeholder copies only the corp id from the
                                            // passed agent and gets the empty-string secret
                                            // constant and the uneffected type. Its id is set to
                                            // -1 before saving, and the terminate itself is not
                                            // changed on this branch.
                                            weiXinAgent.setId(-1);
                                            FSDAOManager.createSession().saveOrUpdate(weiXinAgent);
                                        }
                                        // Counts only terminates that passed the type and index
                                        // test, in either branch. For example, the second such
                                        // terminate in a non-corp run yields a name ending in 2.
                                        defaultAgentIndex++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Errors of any kind are only logged, so a failure part way through leaves the changes
            // saved so far in place.
            FRLogger.getLogger().error(e.getMessage());
        } catch (Exception e) {
            FRLogger.getLogger().error(e.getMessage());
        } finally {
            DBUtils.closeConnection(connection);
        }
    }

    /**
     * 适配之前直接配置的corpID和secret
     */
    public static void adaptWeiXinGroupSecret(String corpID, String secret) throws Exception {
        // Asks the remote service which agent type this corp id and secret give; an exception here
        // propagates before anything is saved.
        int type = WeiXinRequest.checkCorpIdType(corpID, secret);
        WeiXinAgent adaptAgent = new WeiXinAgent(Inter.getLocText("FS-WeiXin_Default_Agent_Name"), corpID, secret, type);
        adaptAgent.setId(-1);
        // Saved before the schedule pass, which reads this agent's type and, for corp agents, its
        // id.
        FSDAOManager.createSession().saveOrUpdate(adaptAgent);
        adaptWeiXinAgentList(adaptAgent);
    }

    /**
     * 通过校验值找到对应agent，校验使用agent的secret和id
     */
    @Nullable
    public static WeiXinAgent getAgentByCheckMD5(String md5) {
        List<WeiXinAgent> weiXinAgents = FSDAOManager.createSession().list(WeiXinAgent.class);
        for (WeiXinAgent agent : weiXinAgents) {
            // Null entries are skipped; the first agent whose secret and id pass the check is
            // returned, otherwise null.
            if (agent != null && WeiXinUtils.checkSbCompact(md5, agent.getSecret(), String.valueOf(agent.getId()))) {
                return agent;
            }
        }
        return null;
    }
}
