/*
 * Saves the platform-user matching rule from request parameters and persists the WeiXinManager
 * resource. saveMemberConfig builds a new config and sets it on the manager, and only then is the
 * manager written out. The response is a success or a failure code depending on that write.
 */
package com.fr.plugin.weixin.server.web.member.management;

import com.fr.base.FRContext;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.config.WeiXinMemberManagementConfig;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinManagementSaveMatchMethodAction extends ActionNoSessionCMD {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {

        // The new config goes into the in-memory manager before the write, so if the write fails
        // the manager still holds the new config while the stored resource does not.
        saveMemberConfig(req);
        // The whole manager is written as one resource, and a false result becomes a failure
        // response.
        if (!FRContext.getCurrentEnv().writeResource(WeiXinManager.getInstance())) {
            WebUtils.flushFailureMessageAutoClose(req, res, WeiXinConstants.ERROR_CODE_SAVE_MEMBER_CONFIG_FAIL, "存储成员管理配置信息失败");
            return;
        }
        WebUtils.flushSuccessMessageAutoClose(req, res, WeiXinHttpUtils.createSuccessResponseJSONObject());
    }

    private void saveMemberConfig(HttpServletRequest req) {
        int matchingFsWay = WebUtils.getHTTPRequestIntParameter(req, "matchingFsWay");
        String dataSet = WebUtils.getHTTPRequestParameter(req, "dataSet");
        int fsUserNameColumn = WebUtils.getHTTPRequestIntParameter(req, "dataSetFsName");
        int weiXinUserIdColumn = WebUtils.getHTTPRequestIntParameter(req, "dataSetUserId");

        // A fresh object replaces the old config, so no earlier values carry over. The dataset and
        // its columns are stored only for the dataset rule and otherwise keep the new object's
        // defaults.
        WeiXinMemberManagementConfig config = new WeiXinMemberManagementConfig();

        config.setMatchingFSWay(matchingFsWay);

        // 3 表示通过数据集匹配
        if (matchingFsWay == WeiXinMemberManagementConfig.MatchingFSWay.MATCHING_USER_BY_DATASET.getValue()) {
            config.setDataSet(dataSet);
            config.setDataSetFsUserNameColumn(fsUserNameColumn);
            config.setDataSetWeiXinUserIdColumn(weiXinUserIdColumn);
        }

        WeiXinManager.getInstance().setMemberManagementConfig(config);
    }

    @Override
    public String getCMD() {
        return "save_match_method";
    }
}
