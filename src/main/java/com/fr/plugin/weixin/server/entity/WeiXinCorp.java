/*
 * Groups the applications that share one corp id and merges their synced data. synAgentList
 * reloads the agents from the FS DAO, syncs each one and records its department names.
 * updateAgentList only resyncs agents that are still empty. Department and tag sets are merged
 * across agents, and the tree builders turn them into JSON nodes whose ids are the corp id
 * followed by the numeric id. The two sync methods are synchronized on the corp; the add, update
 * and delete helpers are not.
 */
package com.fr.plugin.weixin.server.entity;

import com.fr.fs.dao.FSDAOManager;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinApiConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WeiXinCorp {
    private String id;
    private List<WeiXinAgent> agentList = new ArrayList<WeiXinAgent>();
    /**
     * Keyed by department id; addDepNameToMap keeps the first name seen for an id and ignores
     * later ones.
     */
    private Map<Integer, String> depNameMap = new HashMap<Integer, String>();

    public WeiXinCorp(String corpId) {
        this.id = corpId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    //同步该企业下的应用及其部门、标签数据
    public synchronized void synAgentList() throws Exception{
        agentList.clear();
        depNameMap.clear();
        // Lists every stored agent across all corps, then keeps only those whose corpId equals
        // this corp's id.
        for (WeiXinAgent weiXinAgent : (List<WeiXinAgent>) FSDAOManager.createSession().list(WeiXinAgent.class)) {
            if (ComparatorUtils.equals(weiXinAgent.getCorpId(), id)) {
                this.agentList.add(weiXinAgent);
                // The agent is synced before its names are recorded, so the map sees the fresh
                // department list.
                weiXinAgent.syn();
                addDepNameToMap(weiXinAgent);
            }
        }
    }

    /**
     * Neither the agent list nor the name map is cleared, so new names are only added and never
     * replaced.
     */
    public synchronized void updateAgentList() throws Exception{
        for(WeiXinAgent agent : agentList) {
            agent.update();
            addDepNameToMap(agent);
        }
    }

    /**
     * No duplicate check: adding an agent whose id is already present leaves two entries.
     */
    public void addAgentToWeiXinCorp(WeiXinAgent agent){
        agentList.add(agent);
    }

    // 更新应用，如果更改了corpId，返回新的corpId，没有更改过就返回空串
    public String updateAgentInWeiXinCorp(WeiXinAgent agent){
        String newCorpId = "";
        for(int i = 0; i < agentList.size(); i++) {
            WeiXinAgent inListAgent = agentList.get(i);
            if (ComparatorUtils.equals(inListAgent.getId(), agent.getId())) {
                if (ComparatorUtils.equals(inListAgent.getCorpId(), agent.getCorpId())) {
                    if (!ComparatorUtils.equals(inListAgent.getSecret(), agent.getSecret())) {
                        deleteAgentInWeiXinCorp(inListAgent.getId());
                        addAgentToWeiXinCorp(agent);
                    }
                } else {
                    newCorpId = agent.getCorpId();
                    deleteAgentInWeiXinCorp(inListAgent.getId());
                }
                break;
            }
        }
        return newCorpId;
    }

    /**
     * Stops after the first match, so a duplicate id added twice needs two calls to remove.
     */
    public void deleteAgentInWeiXinCorp(long id) {
        for(Iterator<WeiXinAgent> it = agentList.iterator(); it.hasNext(); ) {
            WeiXinAgent agent = it.next();
            if (ComparatorUtils.equals(agent.getId(), id)) {
                it.remove();
                break;
            }
        }
    }

    public boolean isAgentListEmpty(){
        return agentList.isEmpty();
    }

    /**
     * The node ids are plain string joins: corp "wx1" with tag 5 gives id "wx15" and pId "wx1", so
     * every tag hangs directly under its corp.
     */
    public JSONArray generateTagTree() throws Exception{
        JSONArray tagTree = JSONArray.create();
        Set<WeiXinTag> tagList = getTagList();
        for(WeiXinTag tag : tagList){
            JSONObject tagNode = JSONObject.create();
            tagNode.put("id", tag.getCorpId() + tag.getId());
            tagNode.put("pId", tag.getCorpId());
            tagNode.put("text", tag.getName());
            JSONObject valueNode = JSONObject.create();
            valueNode.put("tagId", tag.getId());
            valueNode.put("corpId", tag.getCorpId());
            valueNode.put("secret", tag.getSecret());
            tagNode.put("value", valueNode);
            tagTree.put(tagNode);
        }
        return tagTree;
    }

    public JSONArray generateDepartmentTree() throws Exception{
        JSONArray departmentTree = JSONArray.create();
        Set<WeiXinDepartment> allDepartmentList = getDepartmentList();
        // Despite its name, this set holds every department's own id; it is used to test whether a
        // parent exists in the merged set.
        Set<Integer> parentIdSet = new HashSet<Integer>();
        for(WeiXinDepartment department : allDepartmentList) {
            if(!parentIdSet.contains(department.getDepId())){
                parentIdSet.add(department.getDepId());
            }
        }
        for (WeiXinDepartment department : allDepartmentList) {
            JSONObject departmentNode = JSONObject.create();
            departmentNode.put("id", department.getCorpId() + department.getDepId());
            departmentNode.put("text", department.getDepName());
            // A parent missing from the set makes the node a child of the corp itself. With corp
            // "c" and departments 1 (parent 0) and 2 (parent 1), node "c1" gets pId "c" and node
            // "c2" gets pId "c1".
            if (!parentIdSet.contains(department.getParentId())) {
                departmentNode.put("pId", department.getCorpId());
            } else {
                departmentNode.put("pId", department.getCorpId() + department.getParentId());
            }
            JSONObject valueNode = JSONObject.create();
            valueNode.put("depId", department.getDepId());
            valueNode.put("corpId", department.getCorpId());
            valueNode.put("secret", department.getSecret());
            departmentNode.put("value", valueNode);
            departmentTree.put(departmentNode);
        }
        return departmentTree;
    }


    //获取该企业下所有部门列表
    public Set<WeiXinDepartment> getDepartmentList(){
        // WeiXinDepartment equality uses depId and corpId, so one department seen through several
        // agents appears once.
        Set<WeiXinDepartment> depList = new HashSet<WeiXinDepartment>();
        for (WeiXinAgent agent : agentList) {
            depList.addAll(agent.getDepartmentList());
        }
        return depList;
    }

    //获取该企业下所有标签列表
    public Set<WeiXinTag> getTagList(){
        Set<WeiXinTag> tagList = new HashSet<WeiXinTag>();
        for (WeiXinAgent agent : agentList) {
            tagList.addAll(agent.getTagList());
        }
        return tagList;
    }

    //返回部门下的员工列表
    public Set<WeiXinUser> getDepartmentUserList() throws Exception{
        // WeiXinUser集合用set去重
        Set<WeiXinUser> weiXinUserSet = new HashSet<WeiXinUser>();
        Set<WeiXinDepartment> departments = getDepartmentList();
        //收集所有部门id，父部门不在该集合中的即为顶层部门
        Set<Integer> parentNodes = new HashSet<Integer>();
        for (WeiXinDepartment department : departments) {
            parentNodes.add(department.getDepId());
        }
        //只对顶层部门递归获取其下所有成员
        for (WeiXinDepartment department : departments) {
            if (!parentNodes.contains(department.getParentId())) {
                // FETCH_CHILD asks for members of child departments as well. A failed request
                // returns null and is skipped.
                List<WeiXinUser> users = department.requestForUserList(WeiXinApiConstant.FETCH_CHILD);
                if (users != null) {
                    weiXinUserSet.addAll(users);
                }
            }
        }
        return weiXinUserSet;
    }

    //返回标签下的员工列表
    public Set<WeiXinUser> getTagUserList() {
        // Unlike the department variant, this reads each tag's already-synced members and makes no
        // request of its own.
        Set<WeiXinUser> weiXinUserList = new HashSet<WeiXinUser>();
        Set<WeiXinTag> tags = getTagList();
        for (WeiXinTag tag : tags) {
            weiXinUserList.addAll(tag.getUserList());
        }
        return weiXinUserList;
    }


    public List<WeiXinAgent> getAgentList() {
        return agentList;
    }

    @Override
    public boolean equals(Object obj) {
        // Corps compare by their corp id string only.
        return obj instanceof WeiXinCorp && ComparatorUtils.equals(((WeiXinCorp) obj).getId(), this.id);
    }

    public void addDepNameToMap(WeiXinAgent agent){
        for (WeiXinDepartment department : agent.getDepartmentList()) {
            addDepNameToMap(department);
        }
    }

    public void addDepNameToMap(WeiXinDepartment department){
        if(!depNameMap.containsKey(department.getDepId())){
            depNameMap.put(department.getDepId(), department.getDepName());
        }
    }

    /**
     * Returns null for an id that no synced agent reported.
     */
    public String findDepNameInMap(int depId){
        return depNameMap.get(depId);
    }
}
