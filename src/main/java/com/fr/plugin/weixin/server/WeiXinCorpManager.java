/*
 * Keeps one process-wide, in-memory list of WeiXinCorp objects, one for each distinct corp id
 * found among the stored WeiXinAgent rows, and sends agent changes and member queries to the
 * matching corp. synWeiXinCorpList rebuilds the list from the database and must run before any
 * lookup can return results. After that, the add, update and delete methods keep the list in step
 * with single agent edits. The list is a plain ArrayList shared through the singleton with no
 * synchronization, and getCorpList hands out the live list itself.
 */
package com.fr.plugin.weixin.server;

import com.fr.fs.dao.FSDAOManager;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.entity.WeiXinCorp;
import com.fr.plugin.weixin.server.entity.WeiXinDepartment;
import com.fr.plugin.weixin.server.entity.WeiXinTag;
import com.fr.plugin.weixin.server.entity.WeiXinUser;
import com.fr.plugin.weixin.server.util.WeiXinSynMemberUtils;
import com.fr.stable.StringUtils;
import com.fr.third.javax.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WeiXinCorpManager {

    /**
     * Filled by synWeiXinCorpList and addAgentToWeiXinCorpList. Both check existing ids first, so
     * each corp id appears once.
     */
    private List<WeiXinCorp> corpList = new ArrayList<WeiXinCorp>();

    private WeiXinCorpManager() {
    }

    public static WeiXinCorpManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is created the first time getInstance touches Holder, and JVM
     * class initialization guarantees that happens only once.
     */
    private static class Holder {
        private static final WeiXinCorpManager INSTANCE = new WeiXinCorpManager();
    }

    /**
     * Rebuilds from scratch. The user relation cache and the list are cleared first. Agents are
     * then grouped by corp id through a set, so each id gets one corp; for example, agents with
     * corp ids A, B, A produce corps A and B, in that order. Finally synAgentList is called on
     * each corp, and if one throws, the list is left only partly synced.
     */
    public void synWeiXinCorpList() throws Exception {
        Set<String> corpIdSet = new HashSet<String>();
        WeiXinManager.getInstance().clearMobileUserRelation();
        corpList.clear();
        List<WeiXinAgent> agentList = FSDAOManager.createSession().list(WeiXinAgent.class);
        for (WeiXinAgent agent : agentList) {
            String corpId = agent.getCorpId();
            if (!corpIdSet.contains(corpId)) {
                corpIdSet.add(corpId);
                WeiXinCorp corp = new WeiXinCorp(corpId);
                corpList.add(corp);
            }
        }
        for (WeiXinCorp corp : corpList) {
            corp.synAgentList();
        }
    }

    public void updateWeiXinCorpList() throws Exception {
        for (WeiXinCorp corp : corpList) {
            corp.updateAgentList();
        }
    }

    public void addAgentToWeiXinCorpList(WeiXinAgent agent) {
        String corpId = agent.getCorpId();
        boolean isExist = false;
        for (WeiXinCorp corp : corpList) {
            // There is no break here, so the agent is added to every corp whose id matches, and
            // isExist records that at least one matched.
            if (ComparatorUtils.equals(corp.getId(), corpId)) {
                corp.addAgentToWeiXinCorp(agent);
                isExist = true;
            }
        }
        if (!isExist) {
            WeiXinCorp corp = new WeiXinCorp(corpId);
            corp.addAgentToWeiXinCorp(agent);
            corpList.add(corp);
        }
    }

    /**
     * When updateAgentInWeiXinCorp returns a non-empty string for a corp, that corp is removed if
     * it now has no agents. The agent is then re-added under its current corp id, and the scan
     * stops. The second loop then runs the same update again over the resulting list and can
     * re-add the agent one more time.
     */
    public void updateAgentInWeiXinCorpList(WeiXinAgent agent) {
        Iterator<WeiXinCorp> it = corpList.iterator();
        while (it.hasNext()) {
            WeiXinCorp corp = it.next();
            if (!StringUtils.isEmpty(corp.updateAgentInWeiXinCorp(agent))) {
                if (corp.isAgentListEmpty()) {
                    // 删除该corp 重新插入
                    it.remove();
                }
                addAgentToWeiXinCorpList(agent);
                break;
            }
        }
        for (WeiXinCorp corp : corpList) {
            if (!StringUtils.isEmpty(corp.updateAgentInWeiXinCorp(agent))) {
                addAgentToWeiXinCorpList(agent);
                break;
            }
        }
    }

    /**
     * Calls deleteAgentInWeiXinCorp on each corp in list order, but stops at the first corp left
     * with no agents and removes it. Corps after that one are never visited.
     */
    public void deleteAgentInWeiXinCorpList(long agentId) {
        Iterator<WeiXinCorp> it = corpList.iterator();
        while (it.hasNext()) {
            WeiXinCorp corp = it.next();
            corp.deleteAgentInWeiXinCorp(agentId);
            if (corp.isAgentListEmpty()) {
                // 删除该corp
                it.remove();
                break;
            }
        }
    }

    /**
     * Produces a flat array. For each corp in list order, its root node from createDepTreeRootNode
     * comes first, followed by that corp's child nodes. An empty corp list gives an empty array.
     */
    public JSONArray generateDepartmentTree() throws Exception {
        JSONArray jsonArray = new JSONArray();
        for (WeiXinCorp corp : corpList) {
            jsonArray.put(WeiXinSynMemberUtils.createDepTreeRootNode(corp.getId()));
            JSONArray childrenArray = corp.generateDepartmentTree();
            for (int i = 0; i < childrenArray.length(); i++) {
                jsonArray.put(childrenArray.getJSONObject(i));
            }
        }
        return jsonArray;
    }

    /**
     * Uses the same flat layout as the department tree, but with tag root nodes and each corp's
     * tag nodes.
     */
    public JSONArray generateTagTree() throws Exception {
        JSONArray jsonArray = new JSONArray();
        for (WeiXinCorp corp : corpList) {
            jsonArray.put(WeiXinSynMemberUtils.createTagTreeRootNode(corp.getId()));
            JSONArray childrenArray = corp.generateTagTree();
            for (int i = 0; i < childrenArray.length(); i++) {
                jsonArray.put(childrenArray.getJSONObject(i));
            }
        }
        return jsonArray;
    }

    /**
     * Joins every corp's departments into a new list in corp order. Adding or removing items in
     * the result leaves the corps' own lists untouched.
     */
    public List<WeiXinDepartment> getDepartmentList() {
        List<WeiXinDepartment> list = new ArrayList<WeiXinDepartment>();
        for (WeiXinCorp corp : corpList) {
            list.addAll(corp.getDepartmentList());
        }
        return list;
    }

    public List<WeiXinTag> getTagList() {
        List<WeiXinTag> list = new ArrayList<WeiXinTag>();
        for (WeiXinCorp corp : corpList) {
            list.addAll(corp.getTagList());
        }
        return list;
    }

    /**
     * Returns the live list, not a copy, so a caller that adds or removes items changes the
     * manager's state.
     */
    public List<WeiXinCorp> getCorpList() {
        return corpList;
    }

    /**
     * Stops at the first corp with a matching id. An unknown id, or a list that has not been
     * synced yet, gives an empty list rather than null.
     */
    public List<WeiXinUser> getDepartmentUserList(String corpId) throws Exception {
        List<WeiXinUser> list = new ArrayList<WeiXinUser>();
        for (WeiXinCorp corp : corpList) {
            if (ComparatorUtils.equals(corpId, corp.getId())) {
                list.addAll(corp.getDepartmentUserList());
                break;
            }
        }
        return list;
    }

    public List<WeiXinUser> getTagUserList(String corpId) {
        List<WeiXinUser> list = new ArrayList<WeiXinUser>();
        for (WeiXinCorp corp : corpList) {
            if (ComparatorUtils.equals(corpId, corp.getId())) {
                list.addAll(corp.getTagUserList());
                break;
            }
        }
        return list;
    }

    /**
     * Returns null when no corp has this id, which includes any call made before synWeiXinCorpList
     * has run.
     */
    @Nullable
    public WeiXinCorp getCorpById(String corpId) {
        for (WeiXinCorp corp : corpList) {
            if (ComparatorUtils.equals(corpId, corp.getId())) {
                return corp;
            }

        }
        return null;
    }
}
