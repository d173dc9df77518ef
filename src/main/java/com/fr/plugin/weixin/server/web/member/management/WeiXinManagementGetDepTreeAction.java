/*
 * Returns the department tree of every configured corp as the "depTree" field of a success
 * response. The tree is built only after the startup thread has finished and the corp list has
 * been refreshed.
 */
package com.fr.plugin.weixin.server.web.member.management;

import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinCorpManager;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinManagementGetDepTreeAction extends ActionNoSessionCMD {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {

        // Blocks this request until the startup thread ends, so the tree is not built from data
        // that is still being loaded.
        WeiXinManager.getInstance().getThreadFromMap(WeiXinConstants.WEIXIN_START_UP_THREAD).join();
        // Refreshes the corp list before generating, so the tree reflects the latest corp
        // configuration.
        WeiXinCorpManager.getInstance().updateWeiXinCorpList();

        JSONArray depTreeJsonArray = WeiXinCorpManager.getInstance().generateDepartmentTree();

        JSONObject jsonObject = WeiXinHttpUtils.createSuccessResponseJSONObject();
        jsonObject.put("depTree", depTreeJsonArray);

        WebUtils.flushSuccessMessageAutoClose(req, res, jsonObject);
    }

    @Override
    public String getCMD() {
        return "dep_tree_get";
    }
}
