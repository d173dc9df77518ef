/*
 * Models one department of an enterprise account, parsed from and written to the JSON keys "id",
 * "name" and "parentid". Its corpId and secret are set by the owner after parsing, and every
 * member request is made with that secret. getUserList fetches direct members on first use and
 * caches them. requestForUserList performs the fetch, optionally including child departments, and
 * records each user's mobile-to-FS-name relation. Equality and hashing use the department id
 * together with the corp id.
 */
package com.fr.plugin.weixin.server.entity;

import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinApiConstant;
import com.fr.plugin.weixin.server.util.WeiXinRequest;
import com.fr.plugin.weixin.server.util.WeiXinUtils;

import java.util.ArrayList;
import java.util.List;

public class WeiXinDepartment {
    private int depId;
    private int parentId;
    private String depName;
    private String corpId;
    private String secret;
    private List<WeiXinUser> userList = null;

    /**
     * Uses the same keys analyzeJSON reads, so the output parses back into an equal department
     * once corpId is set.
     */
    public JSONObject createJSONConfig() throws JSONException {
        JSONObject departmentJsonObj = JSONObject.create();
        departmentJsonObj.put("id", getDepId());
        departmentJsonObj.put("name", getDepName());
        departmentJsonObj.put("parentid", getParentId());
        return departmentJsonObj;
    }

    /**
     * Missing keys give 0 for the ids and "" for the name; corpId and secret stay null until the
     * caller sets them.
     */
    public static WeiXinDepartment analyzeJSON(JSONObject jsonObj){
        WeiXinDepartment department = new WeiXinDepartment();
        department.setDepId(jsonObj.optInt("id"));
        department.setDepName(jsonObj.optString("name"));
        department.setParentId(jsonObj.optInt("parentid"));
        return department;
    }

    /**
     * Only records each member's relation through WeiXinUtils; the cache is reset to null and not
     * refilled, so the next getUserList call requests direct members again.
     */
    public void synUserList() throws Exception{
        userList = null;
        JSONObject departmentObj = WeiXinRequest.getUserInDepartment(secret, depId, WeiXinApiConstant.FETCH_CHILD);
        if (WeiXinRequest.isOk(departmentObj)) {
            JSONArray array = departmentObj.optJSONArray("userlist");
            for (int j = 0; j < array.length(); j++) {
                JSONObject userObj = array.getJSONObject(j);
                WeiXinUtils.generateMobileFsUserNameRelation(userObj);
            }
        }
    }

    public int getDepId() {
        return depId;
    }

    public void setDepId(int depId) {
        this.depId = depId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getDepName() {
        return depName;
    }

    public void setDepName(String depName) {
        this.depName = depName;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public List<WeiXinUser> getUserList() throws Exception{
        if(userList == null){
            // NOT_FETCH_CHILD fetches direct members only. A failed request leaves null, so
            // the fetch is retried on the next call.
            userList = requestForUserList(WeiXinApiConstant.NOT_FETCH_CHILD);
        }
        return userList;
    }

    /**
     * Returns null when the response is not OK; an OK response yields a list, empty if there are
     * no users.
     */
    public List<WeiXinUser> requestForUserList(int fetchChild) throws Exception{
        List<WeiXinUser> memberList = null;
        JSONObject departmentObj = WeiXinRequest.getUserInDepartment(secret, depId, fetchChild);
        if (WeiXinRequest.isOk(departmentObj)) {
            memberList = new ArrayList<WeiXinUser>();
            JSONArray array = departmentObj.optJSONArray("userlist");
            for (int j = 0; j < array.length(); j++) {
                JSONObject userObj = array.getJSONObject(j);
                WeiXinUser user = WeiXinUser.analyzeJSON(userObj);
                // The response carries no corp id, so each user takes this department's, which the
                // owner must have set beforehand.
                user.setCorpId(corpId);
                memberList.add(user);
                WeiXinUtils.generateMobileFsUserNameRelation(userObj);
            }
        }
        return memberList;
    }

    @Override
    public boolean equals(Object obj) {
        // Two departments with the same id but different corps are different.
        return obj != null && (obj instanceof WeiXinDepartment) && this.depId == ((WeiXinDepartment) obj).getDepId()
                && ComparatorUtils.equals(corpId, ((WeiXinDepartment) obj).getCorpId());
    }

    @Override
    public int hashCode() {
        // corpId must be set before hashing; a null corpId throws here, for example on insertion
        // into a HashSet. For corpId "a" (hash 97) and depId 3, the result is 31*97+3 = 3010.
        return 31 * corpId.hashCode() + depId;
    }


}
