/*
 * Returns one page of members for a department, or for the whole corp when a keyword is given.
 * actionCMD reads the paging, keyword and selection parameters and picks the source list. It
 * counts the keyword matches over the full list, then applies keyword, start index and count
 * through WeiXinFilterUser. The page and the total are wrapped into the "userList" field of a
 * success response. Department lookup goes through the cached department list of
 * WeiXinCorpManager, matched by both id and corp.
 */
package com.fr.plugin.weixin.server.web.member.management;

import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinCorpManager;
import com.fr.plugin.weixin.server.entity.WeiXinDepartment;
import com.fr.plugin.weixin.server.entity.WeiXinFilterUser;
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

/**
 * 读取部门下的成员
 */
public class WeiXinManagementGetDepMemberAction extends ActionNoSessionCMD {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Paging defaults to the first ten users when "startIdx" or "count" is absent, so a
        // request without them returns users 0 to 9.
        int startIndex = WebUtils.getHTTPRequestIntParameter(req, "startIdx", 0);
        int allowCount = WebUtils.getHTTPRequestIntParameter(req, "count", 10);
        String keyWord = WebUtils.getHTTPRequestParameter(req, "keyword");

        String corpID = WebUtils.getHTTPRequestParameter(req, "corpId");
        String corpSecret = WebUtils.getHTTPRequestParameter(req, "secret");
        int depID = WebUtils.getHTTPRequestIntParameter(req, "depId");

        List<WeiXinUser> userList;
        // With a keyword the selected department and secret are ignored, and the search spans
        // every department user of the corp.
        if (StringUtils.isNotEmpty(keyWord)) {//如果关键字不为空，获取当前corp下的所有用户
            userList = getSelectedCorpUser(corpID);
        } else {
            WeiXinDepartment dep = new WeiXinDepartment();
            dep.setCorpId(corpID);
            dep.setSecret(corpSecret);
            dep.setDepId(depID);

            userList = getSelectedDepartmentUser(dep);
        }

        // The total is taken from the keyword filter over the whole list before paging, so the
        // client can page through every match. With 25 matches and count 10, the total stays 25
        // while the page holds at most 10.
        int totalCount = WeiXinSynMemberUtils.getFilterUserByKeyWord(keyWord, userList).size();
        userList = new WeiXinFilterUser().keyWord(keyWord).count(allowCount).startIdx(startIndex).filterUsers(userList).search();
        JSONObject userJO = WeiXinUserUtils.toUserResultJo(userList, totalCount);


        JSONObject jsonObject = WeiXinHttpUtils.createSuccessResponseJSONObject();
        jsonObject.put("userList", userJO);

        WebUtils.flushSuccessMessageAutoClose(req, res, jsonObject);

    }

    @Override
    public String getCMD() {
        return "dep_member_get";
    }

    /**
     * 生成部门用户
     */
    private List<WeiXinUser> getSelectedDepartmentUser(WeiXinDepartment dep) throws Exception {
        // Starts as an empty list, so a department that is unselected or not found yields an empty
        // page with total 0 instead of null.
        List<WeiXinUser> userList = new ArrayList<WeiXinUser>();
        int depId = dep.getDepId();
        String corpId = dep.getCorpId();
        // -1 表示未选择部门
        if (depId != WeiXinConstants.WEIXIN_DEP_ID_NOT_EXIST) {
            // The list is fetched with no corp argument, so the loop below compares the corp id as
            // well as the department id, and it stops at the first department matching both.
            List<WeiXinDepartment> depList = WeiXinCorpManager.getInstance().getDepartmentList();
            for (int i = 0, len = depList.size(); i < len; i++) {
                WeiXinDepartment theSelectDep = depList.get(i);
                if (theSelectDep.getDepId() == depId && ComparatorUtils.equals(theSelectDep.getCorpId(), corpId)) {
                    userList = theSelectDep.getUserList();
                    break;
                }
            }
        }
        return userList;
    }

    /**
     * Used only for keyword searches; it asks the manager for the corp's department users in one
     * call.
     */
    private List<WeiXinUser> getSelectedCorpUser(String corpId) throws Exception {
        return WeiXinCorpManager.getInstance().getDepartmentUserList(corpId);
    }
}
