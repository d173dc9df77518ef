/*
 * Serves the WeiXin op. A request without a cmd parameter is handled by accessWeiXin as WeiXin's
 * callback-URL check. Any other request is handed to WebActionsDispatcher together with the
 * actions table. Several handlers are wrapped in WeiXinTokenMissHandleAction, so a missing access
 * token produces a failure reply instead of an exception. The actions are built once for each
 * service instance and shared by every request it processes, so they must not keep per-request
 * state.
 */
package com.fr.plugin.weixin.server.web;

import com.fr.general.FRLogger;
import com.fr.plugin.weixin.debugger.WeiXinDebuggerAction;
import com.fr.plugin.weixin.debugger.WeiXinDebuggerReqAction;
import com.fr.plugin.weixin.debugger.WeiXinDebuggerStartAction;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.web.agent.management.WeiXinManagementDeleteAgentAction;
import com.fr.plugin.weixin.server.web.agent.management.WeiXinManagementGetAgentAction;
import com.fr.plugin.weixin.server.web.agent.management.WeiXinManagementGetAgentIDAction;
import com.fr.plugin.weixin.server.web.agent.management.WeiXinManagementGetReportServerAction;
import com.fr.plugin.weixin.server.web.agent.management.WeiXinManagementSaveAgentAction;
import com.fr.plugin.weixin.server.web.agent.management.WeiXinManagementSaveReportServer;
import com.fr.plugin.weixin.server.web.member.management.WeiXinManagementGetDepMemberAction;
import com.fr.plugin.weixin.server.web.member.management.WeiXinManagementGetDepTreeAction;
import com.fr.plugin.weixin.server.web.member.management.WeiXinManagementGetMatchMethodAction;
import com.fr.plugin.weixin.server.web.member.management.WeiXinManagementGetTagMemberAction;
import com.fr.plugin.weixin.server.web.member.management.WeiXinManagementGetTagTreeAction;
import com.fr.plugin.weixin.server.web.member.management.WeiXinManagementGetTimingTaskAction;
import com.fr.plugin.weixin.server.web.member.management.WeiXinManagementSaveMatchMethodAction;
import com.fr.plugin.weixin.server.web.member.management.WeiXinManagementSaveTimingTaskAction;
import com.fr.plugin.weixin.server.web.member.management.synmember.WeiXinManagementSynMemberAction;
import com.fr.plugin.weixin.server.web.quick.config.WeiXinManagementCreateEntryUrlAction;
import com.fr.plugin.weixin.server.web.quick.config.WeiXinManagementGetProxyServerAction;
import com.fr.plugin.weixin.server.web.quick.config.WeiXinManagementSaveProxyServerAction;
import com.fr.plugin.weixin.server.web.quick.config.WeiXinOneKeyConfigAction;
import com.fr.plugin.weixin.server.web.quick.config.WeiXinOneKeyConfigPreCheckAction;
import com.fr.plugin.weixin.server.web.quick.config.WeiXinProxyTestConnectionAction;
import com.fr.stable.StringUtils;
import com.fr.stable.fun.Service;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.core.WebActionsDispatcher;
import com.fr.web.utils.WebUtils;
import com.qq.weixin.mp.aes.WXBizMsgCrypt;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WeiXinManagementService implements Service {
    /**
     * Each entry names its command through getCMD. A WeiXinTokenMissHandleAction reports the
     * wrapped action's getCMD, so wrapping leaves the command name unchanged. Entries that are not
     * wrapped, such as the tree, save and debugger-start actions, get no translation of
     * WeiXinTokenMissedException.
     */
    private ActionNoSessionCMD[] actions = {
            new WeiXinManagementSaveUserRelationAction(),
            new WeiXinManagementGetAgentIDAction(),
            new WeiXinManagementExpireAction(),
            new WeiXinManagementSaveAgentAction(),
            new WeiXinManagementDeleteAgentAction(),
            new WeiXinManagementGetAgentAction(),
            new WeiXinManagementSaveReportServer(),
            new WeiXinManagementGetReportServerAction(),
            new WeiXinManagementSaveMatchMethodAction(),
            new WeiXinManagementSaveTimingTaskAction(),
            new WeiXinManagementGetMatchMethodAction(),
            new WeiXinManagementCreateEntryUrlAction(),
            new WeiXinManagementGetTimingTaskAction(),
            new WeiXinManagementCheckLicenseAction(),

            new WeiXinManagementAdaptScheduleTerminateAction(),
            new WeiXinDebuggerStartAction(),
            new WeiXinDebuggerReqAction(),

            new WeiXinManagementSaveProxyServerAction(),
            new WeiXinManagementGetProxyServerAction(),
            new WeiXinProxyTestConnectionAction(),
            new WeiXinTokenMissHandleAction(new WeiXinManagementSynMemberAction()),
            new WeiXinTokenMissHandleAction(new WeiXinManagementGetDepMemberAction()),
            new WeiXinManagementGetDepTreeAction(),
            new WeiXinTokenMissHandleAction(new WeiXinManagementGetTagMemberAction()),
            new WeiXinManagementGetTagTreeAction(),
            new WeiXinTokenMissHandleAction(new WeiXinOneKeyConfigAction()),
            new WeiXinTokenMissHandleAction(new WeiXinOneKeyConfigPreCheckAction()),
            new WeiXinTokenMissHandleAction(new WeiXinDebuggerAction()),
            new WeiXinTokenMissHandleAction(new WeiXinGetJsTicketAction()),
            new WeiXinTokenMissHandleAction(new WeiXinGetImageDataAction()),

    };

    @Override
    public String actionOP() {
        // Returns the same WEIXIN constant that WeiXinManagementPlateProvider uses as its mark.
        return WeiXinConstants.WEIXIN;
    }

    @Override
    public void process(HttpServletRequest req, HttpServletResponse res, String fileName, String suffix) throws Exception {
        String cmd = WebUtils.getHTTPRequestParameter(req, "cmd");
        // A blank cmd, including an absent one, is treated as the callback verification rather
        // than as a management command.
        if (StringUtils.isBlank(cmd)) {
            accessWeiXin(req, res);
        } else {
            WebActionsDispatcher.dealForActionNoSessionIDCMD(req, res, actions);
        }
    }


    /**
     * 开启微信应用号的时候，点击完成验证微信应用号信息
     */
    private void accessWeiXin(final HttpServletRequest req, final HttpServletResponse res) throws Exception {
        // The token, AES key and account ID must match the values configured for the WeiXin
        // application, because WXBizMsgCrypt verifies the signature and decrypts echostr with
        // them.
        String token = WeiXinManager.getInstance().getToken();
        String aesKey = WeiXinManager.getInstance().getAesKey();
        String accountID = WeiXinManager.getInstance().getAccountID();
        // The constructor is outside the try, so an exception it raises leaves accessWeiXin
        // instead of being logged.
        WXBizMsgCrypt wxcpt = new WXBizMsgCrypt(token, aesKey, accountID);
        try {
            // A failure to set the encoding is ignored so that verification still runs.
            res.setCharacterEncoding("utf-8");
        } catch (Exception e) {

        }
        String msgSignature = WebUtils.getHTTPRequestParameter(req, "msg_signature");
        String timeStamp = WebUtils.getHTTPRequestParameter(req, "timestamp");
        String nonce = WebUtils.getHTTPRequestParameter(req, "nonce");
        String echoStr = WebUtils.getHTTPRequestParameter(req, "echostr");
        try {
            // VerifyURL checks msg_signature against the token, timestamp, nonce and echostr, and
            // returns the decrypted echostr. Printing that plain value back is how the callback
            // check is answered.
            String reEchoStr = wxcpt.VerifyURL(msgSignature, timeStamp, nonce, echoStr);
            PrintWriter out = WebUtils.createPrintWriter(res);
            out.print(reEchoStr);
            out.flush();
            out.close();
        } catch (Exception e) {
            // On a failed check only the exception message is logged, and the response body stays
            // empty.
            FRLogger.getLogger().error(e.getMessage());
        }
    }

}
