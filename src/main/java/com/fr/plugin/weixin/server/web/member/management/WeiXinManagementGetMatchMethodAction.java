/*
 * Sends the stored rule for matching platform users as a success response. The JSON keys are the
 * same ones the save action reads, so the page can send the values back unchanged.
 */
package com.fr.plugin.weixin.server.web.member.management;

import com.fr.json.JSONObject;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.config.WeiXinMemberManagementConfig;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinManagementGetMatchMethodAction extends ActionNoSessionCMD {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        JSONObject jsonObject = WeiXinHttpUtils.createSuccessResponseJSONObject();
        WeiXinMemberManagementConfig config = WeiXinManager.getInstance().getMemberManagementConfig();
        // When no config has been stored, the response is still a success but carries none of the
        // four fields, and the client must handle their absence.
        if (config != null) {
            int matchingFsWay = config.getMatchingFSWay();
            String dataSet = config.getDataSet();
            int fsUserNameColumn = config.getDataSetFsUserNameColumn();
            int weiXinUserIdColumn = config.getDataSetWeiXinUserIdColumn();
            jsonObject.put("matchingFsWay", matchingFsWay);
            jsonObject.put("dataSet", dataSet);
            // The two column entries are integer column indexes into the dataset, sent under the
            // keys "dataSetFsName" and "dataSetUserId".
            jsonObject.put("dataSetFsName", fsUserNameColumn);
            jsonObject.put("dataSetUserId", weiXinUserIdColumn);
        }

        WebUtils.flushSuccessMessageAutoClose(req, res, jsonObject);
    }

    @Override
    public String getCMD() {
        return "get_match_method";
    }
}
