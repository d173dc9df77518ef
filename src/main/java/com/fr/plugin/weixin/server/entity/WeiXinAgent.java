/*
 * Represents one application in an enterprise account. The persisted fields (id, name, corp id,
 * secret, type) map to the WEIXIN_AGENT table through TABLE_MAPPER. The agent id and the
 * department and tag lists are not mapped and are filled from remote requests keyed by the secret.
 * syn() empties and refills the departments and tags, with their members, but only for the corp
 * type. update() runs syn() only while both lists are empty. Both are synchronized on the
 * instance, so two syncs of one agent cannot interleave.
 */
package com.fr.plugin.weixin.server.entity;

import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.util.WeiXinAgentUtils;
import com.fr.plugin.weixin.server.util.WeiXinRequest;
import com.fr.plugin.weixin.server.util.WeiXinTokenUtils;
import com.fr.stable.StringUtils;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WeiXinAgent {
    private long id;
    private String agentName;
    private String corpId;
    private String secret;
    /**
     * Filled on demand by obtainAgentId; it has no column in TABLE_MAPPER, so a loaded agent
     * starts with "".
     */
    private String agentId = "";//该属性是动态获取的，不做持久化
    private List<WeiXinDepartment> departmentList = new ArrayList<WeiXinDepartment>();
    private List<WeiXinTag> tagList = new ArrayList<WeiXinTag>();
    private int type;

    public final static String TABLE_NAME = "WEIXIN_AGENT";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_AGENTNAME = "agent_name";
    public static final String COLUMN_CORPID = "corp_id";
    public static final String COLUMN_SECRET = "secret";
    public static final String COLUMN_TYPE = "type";
    /**
     * Maps fields by name: id is the integer primary key and the other four columns are
     * VARCHAR(255) or INTEGER. Fields not listed here, such as the lists and agentId, are never
     * stored.
     */
    public final static ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(
            WeiXinAgent.class,
            new Table(TABLE_NAME),
            new FieldColumnMapper[]{
                    new PrimaryKeyFCMapper("id", Types.INTEGER, new ColumnSize(10)),
                    new CommonFieldColumnMapper("agentName", Types.VARCHAR, COLUMN_AGENTNAME, new ColumnSize(255), false),
                    new CommonFieldColumnMapper("corpId", Types.VARCHAR, COLUMN_CORPID, new ColumnSize(255), false),
                    new CommonFieldColumnMapper("secret", Types.VARCHAR, COLUMN_SECRET, new ColumnSize(255), false),
                    new CommonFieldColumnMapper("type", Types.INTEGER, COLUMN_TYPE, new ColumnSize(20), false),
            }
    );

    public WeiXinAgent(){

    }

    public WeiXinAgent(String agentName, String corpId, String secret, int type) {
        this.agentName = agentName;
        this.corpId = corpId;
        this.secret = secret;
        this.type = type;
    }

    /**
     * Agents of any other type keep whatever lists they already hold.
     */
    public synchronized void syn() throws Exception{
        if (isAgentTypeValidate()) {
            synDepartments();
            synTags();
        }
    }

    /**
     * Acts as a lazy first sync: once either list has entries, later calls do nothing, even if the
     * remote data has changed.
     */
    public synchronized void update() throws Exception{
        if(isAgentEmpty()){
            syn();
        }
    }

    private void synDepartments() throws Exception {
        //同步前先清空
        departmentList.clear();
        // The list is already cleared, so a failed response leaves the agent with no departments.
        JSONObject depJsonObj = WeiXinRequest.getAgentDepartments(secret);
        //收集所有部门id，父部门不在该集合中的即为顶层部门
        Set<Integer> parentNodes = new HashSet<Integer>();
        if (WeiXinRequest.isOk(depJsonObj)) {
            JSONArray array = depJsonObj.optJSONArray("department");
            for (int i = 0; i < array.length(); i++) {
                JSONObject departmentObj = array.getJSONObject(i);
                // Every department id goes into the set, so a department whose parent is outside
                // it is a top one. For example, with ids 1 (parent 0) and 2 (parent 1), only
                // department 1 syncs, because 0 is not in {1, 2}.
                parentNodes.add(departmentObj.optInt("id"));
                WeiXinDepartment department = WeiXinDepartment.analyzeJSON(departmentObj);
                department.setCorpId(corpId);
                department.setSecret(secret);
                departmentList.add(department);
            }
            //只对顶层部门同步，其下子部门的成员会一并获取
            for (WeiXinDepartment department : departmentList) {
                if (!parentNodes.contains(department.getParentId())) {
                    // synUserList requests members including child departments, so syncing the top
                    // departments alone covers the whole tree.
                    department.synUserList();
                }
            }
        }
    }

    private void synTags() throws Exception {
        //先清空原有taglist
        this.tagList.clear();
        //获取当前应用下的标签
        JSONObject agentDetailObj = WeiXinRequest.getAgentDetailWithToken(WeiXinTokenUtils.getAgentToken(getSecret()), Long.valueOf(obtainAgentId()));
        if (WeiXinRequest.isOk(agentDetailObj)) {
            JSONObject allowTags = agentDetailObj.optJSONObject("allow_tags");
            if (allowTags != null) {
                JSONArray tagArray = allowTags.optJSONArray("tagid");
                Set<Integer> tagIdSet = new HashSet<Integer>();
                for (int i = 0; i < tagArray.length(); i++) {
                    tagIdSet.add(tagArray.optInt(i));
                }
                //获取所有标签,过滤出当前应用下的标签作为结果保存
                JSONObject tagListObj = WeiXinRequest.getTagList(secret);
                if (WeiXinRequest.isOk(tagListObj)) {
                    JSONArray taglist = tagListObj.optJSONArray("taglist");
                    for (int i = 0; i < taglist.length(); i++) {
                        JSONObject tagObj = taglist.getJSONObject(i);
                        if (tagIdSet.contains(tagObj.optInt("tagid"))) {
                            WeiXinTag tag = WeiXinTag.analyzeJSON(tagObj);
                            tag.setCorpId(corpId);
                            tag.setSecret(secret);
                            // Members are synced before the tag is added, so an exception here
                            // leaves the tag out of tagList.
                            tag.synUserList();
                            tagList.add(tag);
                        }
                    }
                }
            }
        }
    }

    private boolean isAgentTypeValidate(){
        // Only the corp type, 2, counts as valid.
        return ComparatorUtils.equals(type, WeiXinConstants.WEIXIN_AGENT_TYPE_CORP);
    }

    /**
     * Both lists empty means update() treats the agent as never synced.
     */
    private boolean isAgentEmpty(){
        return departmentList.size() == 0 && tagList.size() == 0;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<WeiXinDepartment> getDepartmentList() {
        return departmentList;
    }

    public List<WeiXinTag> getTagList() {
        return tagList;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Caches the id resolved from the secret; if the lookup yields an empty string, the next call
     * asks again.
     */
    public String obtainAgentId() throws Exception{
        if(StringUtils.isEmpty(agentId)){
            agentId = WeiXinAgentUtils.getAgentIdByAgentSecret(secret);
        }
        return agentId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    /**
     * Serialises only the persisted fields; agentId and the department and tag lists are left out.
     */
    public JSONObject toJSONObject() throws JSONException{
        JSONObject agentJSON = JSONObject.create();
        agentJSON.put(COLUMN_ID, id);
        agentJSON.put("agentName", agentName);
        agentJSON.put("corpId", corpId);
        agentJSON.put("secret", secret);
        agentJSON.put("type", type);
        return agentJSON;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the database id alone, so two unsaved agents, both with id 0, compare equal.
        return obj instanceof WeiXinAgent && ComparatorUtils.equals(((WeiXinAgent) obj).getId(), this.id);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int with the usual high/low XOR, consistent with equals on
        // id.
        return (int) (id ^ (id >>> 32));
    }
}
