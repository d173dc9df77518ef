/*
 * Wraps an action so that a WeiXinTokenMissedException from its two-argument actionCMD becomes a
 * failure reply. The reply carries the token-missed error code and a message asking the user to
 * check the corpId, the Secret and the proxy server address. Other exceptions still propagate. The
 * three-argument actionCMD inherited from WeiXinProxyAction is not guarded.
 */
package com.fr.plugin.weixin.server.web;

import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinTokenMissedException;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.third.javax.annotation.Nonnull;
import com.fr.web.core.ActionNoSessionCMD;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinTokenMissHandleAction extends WeiXinProxyAction {
    public WeiXinTokenMissHandleAction(@Nonnull ActionNoSessionCMD action) {
        super(action);
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        try {
            proxyAction.actionCMD(req, res);
        } catch (WeiXinTokenMissedException e) {
            WeiXinHttpUtils.doFailResponse(req, res, WeiXinConstants.ERROR_CODE_WEIXIN_TOKEN_MISSED_ERR, "获取微信Token值为空，请检查corpId、Secret以及代理服务器地址是否正确");
        }
    }
}
