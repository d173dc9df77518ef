/*
 * Models a tag that groups users and can fetch its members from the remote service. analyzeJSON
 * reads "tagid" and "tagname", and createJSONConfig writes them back as "id" and "name".
 * synUserList rebuilds userList in two passes, using the tag's secret for every request. The first
 * pass adds the users of each department attached to the tag. The second adds each directly listed
 * user, fetched one at a time in detail. Users are de-duplicated by user id, and each one is
 * stamped with this tag's corpId, so secret and corpId must be set before syncing.
 */
package com.fr.plugin.weixin.server.entity;

import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinApiConstant;
import com.fr.plugin.weixin.server.util.WeiXinRequest;
import com.fr.plugin.weixin.server.util.WeiXinUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 企业微信下的标签
 *
 */
public class WeiXinTag {

    private int id;
    private String name;
    private String corpId;
    private String secret;
    private List<WeiXinUser> userList = new ArrayList<WeiXinUser>();

    public JSONObject createJSONConfig() throws Exception {
        JSONObject jo = JSONObject.create();
        jo.put("id", id);
        jo.put("name", name);
        return jo;
    }

    public static WeiXinTag analyzeJSON(JSONObject jsonTag) {
        WeiXinTag tag = new WeiXinTag();
        tag.setId(jsonTag.optInt("tagid"));
        tag.setName(jsonTag.optString("tagname"));
        return tag;
    }

    public synchronized void synUserList() throws Exception {

        // The list is cleared before the request, so a failed response leaves the tag with no
        // users rather than the previous ones.
        userList.clear();
        JSONObject jsonUserList = WeiXinRequest.getUserInTagList(secret, id);
        if (!WeiXinRequest.isOk(jsonUserList)) {
            return;
        }

        // This set tracks the user ids already added, across both the department pass and the
        // direct-user pass.
        Set<String> userSet = new HashSet<String>();

        JSONArray partyList = jsonUserList.optJSONArray("partylist");
        for(int i = 0; i < partyList.length(); i++) {
            List<WeiXinUser> users = getUsersInTagDepartment(partyList.getInt(i));
            // A user who appears in two departments of the tag is kept only once, from the first
            // department that returns them.
            for(WeiXinUser weixinUser : users) {
               if(!userSet.contains(weixinUser.getUserId())) {
                    userSet.add(weixinUser.getUserId());
                    userList.add(weixinUser);
                }
            }
        }

        JSONArray userJSONObjectlist = jsonUserList.optJSONArray("userlist");
        for (int i = 0; i < userJSONObjectlist.length(); i++) {
            JSONObject userJSON = userJSONObjectlist.getJSONObject(i);
            String userId = userJSON.optString("userid");
            // Users already collected through a department are skipped here, so they are not
            // fetched a second time.
            if(!userSet.contains(userId)){
                userSet.add(userId);
                // The short entry from the tag listing is replaced by a full detail response,
                // which costs one extra request per new user.
                userJSON = WeiXinRequest.getDetailUserInfoByUserId(secret, userId);
                userList.add(analyzeWeiXinUser(userJSON));
                // The mobile-to-user-name relation is built from the same detail JSON that
                // produced the user.
                WeiXinUtils.generateMobileFsUserNameRelation(userJSON);
            }
        }
    }

    /**
     * Here id is a department id and shadows the tag id field. A failed response yields an empty
     * list, so one bad department does not abort the whole sync.
     */
    private List<WeiXinUser> getUsersInTagDepartment(int id) throws Exception{
        List<WeiXinUser> users = new ArrayList<WeiXinUser>();
        JSONObject jsonUserList = WeiXinRequest.getUserInDepartment(secret, id, WeiXinApiConstant.FETCH_CHILD);
        if (!WeiXinRequest.isOk(jsonUserList)) {
            return users;
        }
        JSONArray jsonUserArr = jsonUserList.optJSONArray("userlist");
        for (int j = 0; j < jsonUserArr.length(); j++) {
            JSONObject userJSON = jsonUserArr.getJSONObject(j);
            users.add(analyzeWeiXinUser(userJSON));
            WeiXinUtils.generateMobileFsUserNameRelation(userJSON);
        }
        return users;
    }

    /**
     * Parsed users carry no corpId of their own, so the tag's corpId is applied here.
     */
    private WeiXinUser analyzeWeiXinUser(JSONObject userJSON) throws Exception{
        WeiXinUser user = WeiXinUser.analyzeJSON(userJSON);
        user.setCorpId(corpId);
        return user;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public List<WeiXinUser> getUserList() {
        return userList;
    }

    /**
     * Equality compares id and corpId, as hashCode does, so corpId must be non-null before a tag
     * is hashed.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof WeiXinTag && id == ((WeiXinTag) obj).getId()
                && ComparatorUtils.equals(corpId, ((WeiXinTag) obj).getCorpId());
    }

    @Override
    public int hashCode(){
        return 31 * corpId.hashCode() + id;
    }

}
