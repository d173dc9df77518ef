/*
 * Saves one relation between a WeiXin user and a platform user, built from the weiXinUser, fsUser
 * and id parameters, and replies with the relation's id.
 */
package com.fr.plugin.weixin.server.web;

import com.fr.fs.dao.FSDAOManager;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinManagementUserRelation;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.plugin.weixin.server.util.WeiXinUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinManagementSaveUserRelationAction extends ActionNoSessionCMD {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // 只有登录平台的用户才能修改用户关联
        if (WeiXinUtils.isUserNoAuthenticate(req)) {
            // The check runs before any parameter is read, so an unauthenticated request changes
            // nothing.
            WebUtils.flushFailureMessageAutoClose(req, res, WeiXinConstants.ERROR_CODE_NOT_LOGIN, "请先登录平台");
            return;
        }
        String weiXinUserId = WebUtils.getHTTPRequestParameter(req, "weiXinUser");
        String fsUserId = WebUtils.getHTTPRequestParameter(req, "fsUser");
        // Without an id parameter, the relation is given -1 before saveOrUpdate.
        int id = WebUtils.getHTTPRequestIntParameter(req, "id", -1);

        WeiXinManagementUserRelation newRelation = new WeiXinManagementUserRelation(weiXinUserId, fsUserId);
        newRelation.setId(id);

        FSDAOManager.createSession().saveOrUpdate(newRelation);

        JSONObject resJSON = WeiXinHttpUtils.createSuccessResponseJSONObject();
        // The id is read after the save, so the reply reflects any id the save assigned.
        resJSON.put("id", newRelation.getId());
        WebUtils.flushSuccessMessageAutoClose(req, res, resJSON);
    }

    @Override
    public String getCMD() {
        return "saveUserRelation";
    }
}
