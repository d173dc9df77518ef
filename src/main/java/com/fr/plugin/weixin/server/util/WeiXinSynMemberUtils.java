/*
 * Builds the root JSON node of a department tree or a tag tree for one corp id, and narrows a list
 * of users by corp id or by a search keyword. Each root node's "value" object carries the corp id
 * plus a root id of -1, stored under "depId" for departments and "tagId" for tags, so consumers
 * can tell the root from real nodes.
 */
package com.fr.plugin.weixin.server.util;

import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.entity.WeiXinUser;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class WeiXinSynMemberUtils {

    private static final int ROOT_DEP_ID = -1;
    private static final int ROOT_TAG_ID = -1;
    
    private WeiXinSynMemberUtils() {

    }

    public static JSONObject createDepTreeRootNode(String corpId) throws Exception {
        JSONObject rootJo = JSONObject.create();
        rootJo.put("id", corpId);
        rootJo.put("text", "企业微信CorpId(" + corpId + ")");
        JSONObject valueJo = JSONObject.create();
        valueJo.put("corpId", corpId);
        valueJo.put("depId", ROOT_DEP_ID);
        rootJo.put("value", valueJo);

        return rootJo;
    }

    public static JSONObject createTagTreeRootNode(String corpId) throws Exception {
        JSONObject rootJo = JSONObject.create();
        rootJo.put("id", corpId);
        rootJo.put("text", "企业微信CorpId(" + corpId + ")");
        JSONObject valueJo = JSONObject.create();
        valueJo.put("corpId", corpId);
        valueJo.put("tagId", ROOT_TAG_ID);
        rootJo.put("value", valueJo);

        return rootJo;
    }

    /**
     * Keeps, in input order, only users whose corp id equals corpId; a null list throws
     * NullPointerException.
     */
    public static List<WeiXinUser> getFilterUserByCorpId(String corpId, List<WeiXinUser> weiXinUsers) throws Exception {
        List<WeiXinUser> resultList = new ArrayList<WeiXinUser>();
        for (WeiXinUser weiXinUser : weiXinUsers) {
            if (ComparatorUtils.equals(corpId, weiXinUser.getCorpId())) {
                resultList.add(weiXinUser);
            }
        }

        return resultList;
    }

    /**
     * An empty keyword returns the input list itself, not a copy, so a null list stays null; with
     * a keyword, a null list gives an empty result.
     */
    public static List<WeiXinUser> getFilterUserByKeyWord(String keyWord, List<WeiXinUser> weiXinUsers) throws Exception {
        List<WeiXinUser> resultList = new ArrayList<WeiXinUser>();
        if (StringUtils.isEmpty(keyWord)) {
            return weiXinUsers;
        }

        if (weiXinUsers != null) {
            for (WeiXinUser weiXinUser : weiXinUsers) {
                if (isKeywordInUserInfo(weiXinUser, keyWord)) {
                    resultList.add(weiXinUser);
                }
            }
         }

        return resultList;
    }


    /**
     * User id, name and mobile match case-insensitively by substring, and each must be non-null.
     * Department names must equal the keyword exactly, so keyword "sal" matches name "Salah" but
     * not department "Sales".
     */
    public static boolean isKeywordInUserInfo(WeiXinUser weiXinUser, String keyWord) {
        if (weiXinUser.getUserId().toLowerCase().contains(keyWord.toLowerCase())) {
            return true;
        }

        if (weiXinUser.getName().toLowerCase().contains(keyWord.toLowerCase())) {
            return true;
        }

        if (weiXinUser.getMobile().toLowerCase().contains(keyWord.toLowerCase())) {
            return true;
        }

        for (String depName : weiXinUser.getDepNameList()) {
            if (ComparatorUtils.equals(depName, keyWord)) {
                return true;
            }
        }

        return false;
    }
}
