/*
 * Turns WeiXin users into a JSON listing result, adding the linked FS user name and relation id
 * from stored user relations. Each user causes two separate relation lookups by the "weiXinUser"
 * field, one in each helper.
 */
package com.fr.plugin.weixin.server.util;

import com.fr.fs.dao.FSDAOManager;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinManagementUserRelation;
import com.fr.plugin.weixin.server.entity.WeiXinUser;
import com.fr.stable.StringUtils;

import java.util.List;

public class WeiXinUserUtils {

    /**
     * "total" is the caller's value and may differ from the number of entries in "users". A user's
     * config gets "fsUserName" and "id" only when a relation gives a non-empty FS user name and an
     * id other than -1.
     */
    public static JSONObject toUserResultJo(List<WeiXinUser> weiXinUsers, int totalSize) throws Exception {
        JSONObject jo = JSONObject.create();
        JSONArray userJa = JSONArray.create();
        for (WeiXinUser weiXinUser : weiXinUsers) {
            JSONObject configJo = weiXinUser.createJSONConfig();
            String fsUserName = getFsUserNameInUserRelation(weiXinUser.getUserId());
            long userRelationId = getUserRelationId(weiXinUser.getUserId());
            if (StringUtils.isNotEmpty(fsUserName) && userRelationId != -1) {
                configJo.put("fsUserName", fsUserName);
                configJo.put("id", userRelationId);
            }

            userJa.put(configJo);
        }
        jo.put("total", totalSize);
        jo.put("users", userJa);
        return jo;
    }

    /**
     * Takes the first relation found for the user id; no relation gives the empty string.
     */
    public static String getFsUserNameInUserRelation(String userId) throws Exception {
        String fsUsername = StringUtils.EMPTY;

        List<WeiXinManagementUserRelation> preDefinedUserRelationList = FSDAOManager.createSession()
                .listByFieldValue(WeiXinManagementUserRelation.class, "weiXinUser", userId);

        if (preDefinedUserRelationList != null && !preDefinedUserRelationList.isEmpty()) {
            WeiXinManagementUserRelation weiXinManagementUserRelation = preDefinedUserRelationList.get(0);
            fsUsername = weiXinManagementUserRelation.getFsUser();
        }

        return fsUsername;
    }

    /**
     * Same lookup as the name helper, but returns the first relation's id, or -1 when none exists;
     * toUserResultJo treats -1 as no relation.
     */
    public static long getUserRelationId(String userId) throws Exception {
        long userRelationId = -1;
        List<WeiXinManagementUserRelation> preDefinedUserRelationList = FSDAOManager.createSession()
                .listByFieldValue(WeiXinManagementUserRelation.class, "weiXinUser", userId);

        if (preDefinedUserRelationList != null && !preDefinedUserRelationList.isEmpty()) {
            WeiXinManagementUserRelation weiXinManagementUserRelation = preDefinedUserRelationList.get(0);
            userRelationId = weiXinManagementUserRelation.getId();
        }

        return userRelationId;
    }
}
