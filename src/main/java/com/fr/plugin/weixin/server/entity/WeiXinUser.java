/*
 * Represents a member: user id, name, mobile, corp id and department ids and names. analyzeJSON
 * fills these from a JSON object's "userid", "name", "mobile" and "department" fields, but leaves
 * corpId for the caller to set. createJSONConfig serializes the member and turns department ids
 * into names. It does this through the corp registered under the same corpId in WeiXinCorpManager.
 * Equality and hashing use userId and corpId.
 */
package com.fr.plugin.weixin.server.entity;

import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinCorpManager;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 企业微信下的成员
 *
 */
public class WeiXinUser {

    private String corpId;
    private String userId;
    private String name;
    private String mobile;
    private List<Integer> depIdList = new ArrayList<Integer>();
    private List<String> depNameList = new ArrayList<String>();

    /**
     * 序列化方法
     *
     * @throws JSONException
     */
    public JSONObject createJSONConfig() throws JSONException {
        JSONObject jo = JSONObject.create();
        jo.put("corpId", getCorpId());
        jo.put("userid", getUserId());
        jo.put("name", getName());
        jo.put("mobile", getMobile());
        // Only the first corp whose id equals this user's corpId is consulted. If none matches,
        // "departmentName" carries whatever names the list already held.
        for (WeiXinCorp corp : WeiXinCorpManager.getInstance().getCorpList()) {
            if (!ComparatorUtils.equals(corpId, corp.getId())) {
                continue;
            }
            for (Integer id : this.depIdList) {
                String name = corp.findDepNameInMap(id);
                // depNameList is appended to on every call and never cleared. The contains check
                // keeps repeated serialization from adding duplicates. For ids [1, 2, 1] that
                // resolve to names A and B, the list becomes [A, B]. Ids with no name are left
                // out.
                if (StringUtils.isNotEmpty(name) && !depNameList.contains(name)) {
                    depNameList.add(name);
                }
            }
            break;
        }
        jo.put("departmentName", depNameList);
        return jo;
    }

    public static WeiXinUser analyzeJSON(JSONObject jsonUser) throws Exception{
        WeiXinUser user = new WeiXinUser();
        user.setUserId(jsonUser.optString("userid"));
        user.setName(jsonUser.optString("name"));
        user.setMobile(jsonUser.optString("mobile"));
        JSONArray array = jsonUser.optJSONArray("department");
        // Department ids keep the order and any duplicates of the JSON array.
        List<Integer> depIdList = new ArrayList<Integer>();
        for(int i = 0; i < array.length(); i++) {
            depIdList.add(array.getInt(i));
        }
        user.setDepIdList(depIdList);
        return user;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public List<Integer> getDepIdList() {
        return depIdList;
    }

    public void setDepIdList(List<Integer> depIdList) {
        this.depIdList = depIdList;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public List<String> getDepNameList() {
        return depNameList;
    }

    public void setDepNameList(List<String> depNameList) {
        this.depNameList = depNameList;
    }

    /**
     * Equality uses userId and corpId, as hashCode does, so both must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof WeiXinUser && ComparatorUtils.equals(userId, ((WeiXinUser) obj).getUserId())
                && ComparatorUtils.equals(corpId, ((WeiXinUser) obj).getCorpId());
    }

    @Override
    public int hashCode(){
        // The hash is the sum of both hashes, so a null userId or corpId throws here.
        return userId.hashCode() + corpId.hashCode();
    }
}
