package com.fr.plugin.weixin.server.web;

import com.fr.fs.dao.FSDAOManager;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinManagementUserRelation;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinManagementSaveUserRelationAction extends ActionNoSessionCMD {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String weiXinUserId = WebUtils.getHTTPRequestParameter(req, "weiXinUser");
        String fsUserId = WebUtils.getHTTPRequestParameter(req, "fsUser");
        int id = WebUtils.getHTTPRequestIntParameter(req, "id", -1);

        WeiXinManagementUserRelation newRelation = new WeiXinManagementUserRelation(weiXinUserId, fsUserId);
        newRelation.setId(id);

        FSDAOManager.createSession().saveOrUpdate(newRelation);

        JSONObject resJSON = WeiXinHttpUtils.createSuccessResponseJSONObject();
        resJSON.put("id", newRelation.getId());
        WebUtils.flushSuccessMessageAutoClose(req, res, resJSON);
    }

    @Override
    public String getCMD() {
        return "saveUserRelation";
    }
}
