/*
 * Serves the debugger page for the debugger command by rendering the index.html template. When a
 * member management config exists, its matching way is passed to the template as matchingFsWay;
 * otherwise the template gets an empty parameter map.
 */
package com.fr.plugin.weixin.debugger;

import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.config.WeiXinMemberManagementConfig;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinDebuggerStartAction extends ActionNoSessionCMD {

    public WeiXinDebuggerStartAction() {
    }

    @Override
    public String getCMD() {
        return "debugger";
    }

    @Override
    public void actionCMD(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
        Map<String, Object> parameters = new HashMap<String, Object>();
        WeiXinMemberManagementConfig config = WeiXinManager.getInstance().getMemberManagementConfig();
        if (config != null) {
            // These are the codes the single sign-on check switches on: 1 matches by mobile, while
            // 0, 2 and 3 match by userid.
            parameters.put("matchingFsWay", config.getMatchingFSWay());
        }

        WebUtils.writeOutTemplate("/com/fr/plugin/weixin/debugger/ui/index.html", httpServletResponse, parameters);
    }
}
