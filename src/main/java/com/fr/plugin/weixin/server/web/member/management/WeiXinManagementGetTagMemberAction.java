/*
 * Returns one page of members for a tag, or for the whole corp when a keyword is given. actionCMD
 * picks the source list, counts the keyword matches over it, then pages it with WeiXinFilterUser.
 * The page and the total go into the "userList" field of a success response. The tag is looked up
 * in the manager's tag list by both tag id and corp id.
 */
package com.fr.plugin.weixin.server.web.member.management;

import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinCorpManager;
import com.fr.plugin.weixin.server.entity.WeiXinFilterUser;
import com.fr.plugin.weixin.server.entity.WeiXinTag;
import com.fr.plugin.weixin.server.entity.WeiXinUser;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.plugin.weixin.server.util.WeiXinSynMemberUtils;
import com.fr.plugin.weixin.server.util.WeiXinUserUtils;
import com.fr.stable.StringUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinManagementGetTagMemberAction extends ActionNoSessionCMD {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // With no "startIdx" or "count", the first ten users are returned.
        int startIndex = WebUtils.getHTTPRequestIntParameter(req, "startIdx", 0);
        int allowCount = WebUtils.getHTTPRequestIntParameter(req, "count", 10);
        String keyWord = WebUtils.getHTTPRequestParameter(req, "keyword");

        String corpID = WebUtils.getHTTPRequestParameter(req, "corpId");
        int tagId = WebUtils.getHTTPRequestIntParameter(req, "tagId");

        List<WeiXinUser> userList;
        // A keyword makes the selected tag irrelevant, and the search uses the corp's tag users
        // instead.
        if (StringUtils.isNotEmpty(keyWord)) {//如果关键字不为空，获取当前corp下的所有用户
            userList = getSelectedCorpUser(corpID);
        } else {
            // This WeiXinTag is only a holder for the requested corp and tag id, passed to the
            // lookup below.
            WeiXinTag tag = new WeiXinTag();
            tag.setCorpId(corpID);
            tag.setId(tagId);
            userList = getSelectedTagUser(tag);
        }

        // The total counts every keyword match before paging, so it can exceed the page size. For
        // example, 40 matches with count 10 give a total of 40 and a page of 10.
        int totalCount = WeiXinSynMemberUtils.getFilterUserByKeyWord(keyWord, userList).size();
        userList = new WeiXinFilterUser().keyWord(keyWord).count(allowCount).startIdx(startIndex).filterUsers(userList).search();
        JSONObject userJO = WeiXinUserUtils.toUserResultJo(userList, totalCount);


        JSONObject jsonObject = WeiXinHttpUtils.createSuccessResponseJSONObject();
        jsonObject.put("userList", userJO);

        WebUtils.flushSuccessMessageAutoClose(req, res, jsonObject);

    }

    @Override
    public String getCMD() {
        return "tag_member_get";
    }

    /**
     * 生成标签用户
     */
    private List<WeiXinUser> getSelectedTagUser(WeiXinTag tag) throws Exception {

        int tagId = tag.getId();
        String corpId = tag.getCorpId();

        // Stays empty when the tag is unselected or not found, so the response then reports total
        // 0 with no users.
        List<WeiXinUser> userList = new ArrayList<WeiXinUser>();
        // -1 表示未选择标签
        if (tagId != WeiXinConstants.WEIXIN_TAG_ID_NOT_EXIST) {
            // The tag list is not restricted to one corp, so both tag id and corp id must match.
            // The first tag matching both supplies the users.
            for (WeiXinTag theSelectTag : WeiXinCorpManager.getInstance().getTagList()) {
                if (tagId == theSelectTag.getId() && ComparatorUtils.equals(corpId, theSelectTag.getCorpId())) {
                    userList = theSelectTag.getUserList();
                    break;
                }
            }
        }
        return userList;
    }

    private List<WeiXinUser> getSelectedCorpUser(String corpId) throws Exception {
        return WeiXinCorpManager.getInstance().getTagUserList(corpId);
    }
}
