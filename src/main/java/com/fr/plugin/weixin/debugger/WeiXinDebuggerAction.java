/*
 * Answers the debug_content command by running one of three live checks against the WeiXin API,
 * chosen by the integer type parameter and driven by the corpId and secret sent with the request.
 * Each of the three handlers first gets an access token from those credentials and stops with a
 * failure response if it is empty; later API calls reuse that token. Basic property reports the
 * server home URL, the agent's trusted domain and its departments. Single sign-on validates a
 * homepage link and maps a WeiXin user to a report user, and message push sends a test text to the
 * WeiXin account linked to a report user. Every outcome is written straight to the response, so
 * each handler returns right after writing one.
 */
package com.fr.plugin.weixin.debugger;

import com.fr.fs.FSBridge;
import com.fr.fs.base.entity.User;
import com.fr.fs.control.UserControl;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.plugin.weixin.debugger.entity.WeiXinDebuggerBasicProperty;
import com.fr.plugin.weixin.debugger.entity.WeiXinDebuggerMessagePush;
import com.fr.plugin.weixin.debugger.entity.WeiXinDebuggerSingleSignOn;
import com.fr.plugin.weixin.server.WeiXinApiConstant;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.plugin.weixin.server.config.WeiXinMemberManagementConfig;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.entity.msg.WeiXinMessage;
import com.fr.plugin.weixin.server.entity.msg.WeiXinTextMessage;
import com.fr.plugin.weixin.server.util.WeiXinAgentUtils;
import com.fr.plugin.weixin.server.util.WeiXinHttpUtils;
import com.fr.plugin.weixin.server.util.WeiXinRequest;
import com.fr.plugin.weixin.server.util.WeiXinUtils;
import com.fr.stable.StringUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Has no fields; everything a request needs lives in locals of the handler it reaches.
 */
public class WeiXinDebuggerAction extends ActionNoSessionCMD {

    public WeiXinDebuggerAction() {

    }

    @Override
    public void actionCMD(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
        // Any value other than 1, 2 or 3 falls to the default branch, which answers with a failure
        // saying no debug type was set.
        int type = WebUtils.getHTTPRequestIntParameter(httpServletRequest, "type");

        // The secret and corpId are handed unchanged to the chosen handler; wrong values surface
        // as an empty token, which checkToken reports as a corpId or secret error.
        String fineSecret = WebUtils.getHTTPRequestParameter(httpServletRequest, "secret");
        String corpId = WebUtils.getHTTPRequestParameter(httpServletRequest, "corpId");

        switch (type) {
            case DebuggerType.BASIC_PROPERTY: {
                handleBasicPropertyResult(httpServletRequest, httpServletResponse, fineSecret, corpId);
                break;
            }
            case DebuggerType.SINGLE_SIGN_ON: {
                handleUserSingleSignOnResult(httpServletRequest, httpServletResponse, fineSecret, corpId);
                break;
            }
            case DebuggerType.MESSAGE_PUSH: {
                handleMessagePushResult(httpServletRequest, httpServletResponse, fineSecret, corpId);
                break;
            }
            default: {
                handleNoTypeResult(httpServletRequest, httpServletResponse);
            }
        }
    }

    private void handleNoTypeResult(HttpServletRequest req, HttpServletResponse res) throws Exception {
        WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "没有设置调试内容的类型");
    }

    /**
     * Gathers token, home URL, trusted domain and department list into a
     * WeiXinDebuggerBasicProperty and sends it under basicProperty. It stops at the first failure
     * among these, in this order: empty token, empty agent id, agent detail not OK, department
     * fetch null or failed.
     */
    private void handleBasicPropertyResult(HttpServletRequest req, HttpServletResponse res, String fineSecret, String corpId) throws Exception {
        WeiXinDebuggerBasicProperty property;
        JSONArray depArr;
        String redirectDomain;
        String token = WeiXinRequest.getTokenByRequest(corpId, fineSecret);
        if (!checkToken(req, res, token)) {
            return;
        }

        String homeUrl = WeiXinManager.getInstance().getUrl();
        // An empty server URL does not stop the check; a message string takes the URL's place in
        // the result.
        if (StringUtils.isEmpty(homeUrl)) {
            homeUrl = "报表服务器地址为空";
        } else {
            homeUrl = WeiXinUtils.getRealUrl(homeUrl);
        }

        // The agent id is derived from the token, not read from the request.
        String agentId = WeiXinAgentUtils.getAgentIdByToken(token);
        if (StringUtils.isEmpty(agentId)) {
            WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "获取微信应用ID失败");
            return;
        }

        JSONObject agentResult = WeiXinRequest.getAgentDetailWithToken(token, Long.valueOf(agentId));
        // Both the domain and the department lookups sit inside this branch; any result that is
        // not OK ends with the agent-detail failure message.
        if (WeiXinRequest.isOk(agentResult)) {
            redirectDomain = agentResult.optString("redirect_domain");
            // The local agent is looked up by secret only to word the message when redirect_domain
            // is empty: no matching local agent versus domain not yet set.
            WeiXinAgent agent = WeiXinAgentUtils.getAgentBySecret(fineSecret);
            if (StringUtils.isEmpty(redirectDomain)) {
                if (agent == null) {
                    redirectDomain = "微信应用暂未添加，可信域名为空";
                } else {
                    redirectDomain = "可信域名还未设置，为空";
                }
            }

            JSONObject deptResult = WeiXinRequest.getAgentDepartmentsWithToken(token);
            // A null or failed department response aborts the check; otherwise the department
            // field of the response is passed on as the list.
            if (deptResult == null || WeiXinRequest.isFail(deptResult)) {
                WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "获取部门失败");
                return;
            } else {
                depArr = deptResult.optJSONArray("department");
            }

        } else {
            WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "获取微信应用详情失败");
            return;
        }

        property = new WeiXinDebuggerBasicProperty.Builder()
                .setToken(token)
                .setHomeUrl(homeUrl)
                .setRedirectDomain(redirectDomain)
                .setDepartment(depArr)
                .build();
        // The plugin's OK code goes beside the payload, matching the error code key that the
        // failure responses fill with the debugger code.
        JSONObject result = JSONObject.create();
        result.put(WeiXinConstants.KEY_PLUGIN_ERROR_CODE, WeiXinConstants.ERROR_CODE_OK);
        result.put("basicProperty", property.toJSONObject());

        WebUtils.flushSuccessMessageAutoClose(req, res, result);
    }

    /**
     * Writes the failure response itself when the token is empty, so every caller must return as
     * soon as this answers false.
     */
    private boolean checkToken(HttpServletRequest req, HttpServletResponse res, String token) throws Exception {
        if (StringUtils.isEmpty(token)) {
            WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "获取Token失败，corpId或Secret设置错误");
            return false;
        }

        return true;
    }

    /**
     * Validates the homepage/menu link passed as redirectDomain: it must parse as a URL, its appid
     * must equal corpId, its sb value must pass checkSbCompact for the secret and local agent id,
     * and its redirect_uri must lie inside the agent's trusted domain. Only then does it look up
     * the WeiXin user, map them to a report user and return that user's name, departments and
     * mobile.
     */
    private void handleUserSingleSignOnResult(HttpServletRequest req, HttpServletResponse res, String fineSecret, String corpId) throws Exception {
        String token = WeiXinRequest.getTokenByRequest(corpId, fineSecret);
        String userid = WebUtils.getHTTPRequestParameter(req, "weiXinUser");
        String redirectDomain = WebUtils.getHTTPRequestParameter(req, "redirectDomain");

        if (!checkToken(req, res, token)) {
            return;
        }

        Map<String, String> queries;
        try {
            // Splits the link's query string into a key/value map; a MalformedURLException means
            // the link itself could not be parsed.
            queries = WeiXinUtils.getURLQueryMap(redirectDomain);
        } catch (MalformedURLException e) {
            WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "主页/菜单链接设置错误，请检查格式是否正确");
            return;
        }

        String appId = queries.get("appid");
        // The appid in the link must be the same corpId the token was requested with.
        if (!ComparatorUtils.equals(appId, corpId)) {
            WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "主页/菜单链接中的appId设置错误");
            return;
        }

        WeiXinAgent agent = WeiXinAgentUtils.getAgentBySecret(fineSecret);
        if (agent == null) {
            WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "获取应用失败");
            return;
        }

        String sbValue = queries.get("sb");
        String redirectUri = queries.get("redirect_uri");
        // The sb value is compared against the secret and the local agent's id; the failure
        // message names redirect_uri although sb is what is checked.
        boolean isSbRight = WeiXinUtils.checkSbCompact(sbValue, fineSecret, String.valueOf(agent.getId()));
        if (!isSbRight) {
            WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "主页/菜单链接中的redirect_uri设置错误");
            return;
        }

        // A second agent id, taken from the token, is needed for the detail call; both this and
        // the local agent lookup above must succeed.
        String agentId = WeiXinAgentUtils.getAgentIdByToken(token);
        if (StringUtils.isEmpty(agentId)) {
            WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "获取微信应用ID失败");
            return;
        }

        JSONObject agentResult = WeiXinRequest.getAgentDetailWithToken(token, Long.valueOf(agentId));
        if (WeiXinRequest.isOk(agentResult)) {
            String agentRedirectDomain = agentResult.optString("redirect_domain");
            // The redirect_uri from the link must fall inside the redirect_domain the API reports
            // for the agent.
            boolean inDomain = WeiXinUtils.checkRedirectDomain(redirectUri, agentRedirectDomain);
            if (!inDomain) {
                WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "可信域名填写错误");
                return;
            }

            JSONObject weiXinUserJSON = JSONObject.create();
            // 获取微信用户信息
            JSONObject userResult = WeiXinRequest.getDetailUserInfoByUserId(fineSecret, userid);
            if (WeiXinRequest.isFail(userResult) || userResult == null) {
                WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "获取微信用户信息失败");
                return;
            } else {
                String mobile = userResult.optString("mobile");
                WeiXinMemberManagementConfig config = WeiXinManager.getInstance().getMemberManagementConfig();
                // If config is null or the way is outside 0 to 3, weiXinUserJSON stays empty and
                // that empty object is what gets mapped below.
                if (config != null) {
                    // 按报表用户匹配方式决定用 userid 还是手机号匹配
                    switch (config.getMatchingFSWay()) {
                        // Ways 0, 2 and 3 match on the WeiXin userid; way 1 matches on the mobile
                        // from the WeiXin profile, so with way 1 the object holds only the mobile
                        // key.
                        case 0:
                        case 2:
                        case 3: {
                            weiXinUserJSON.put("userid", userid);
                            break;
                        }
                        case 1: {
                            weiXinUserJSON.put("mobile", mobile);
                            break;
                        }
                        default: {

                        }
                    }
                }
            }

            // Maps the prepared object to a report username, then resolves that to an id and to a
            // User; a null at either step fails with the same message.
            String fsUsername = WeiXinManager.getInstance().weiXinInfo2FSUser(weiXinUserJSON);
            Long fsUserId = UserControl.getInstance().getUser(fsUsername);
            if (fsUserId == null) {
                WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "获取报表用户信息失败");
                return;
            }
            User user = UserControl.getInstance().getUser(fsUserId);
            if (user == null) {
                WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "获取报表用户信息失败");
                return;
            }

            String username = user.getUsername();
            String mobile = user.getMobile();
            String depName = "";
            long userId = user.getId();
            // Department names of all the user's company roles are concatenated with no separator:
            // roles in Sales and East give "SalesEast", and no roles leave an empty string.
            long[] companyRoleIds = FSBridge.getInstance().getCompanyRolesByUserId(userId);
            for (int i = 0; i < companyRoleIds.length; i++) {
                long roleId = companyRoleIds[i];
                JSONObject role = FSBridge.getInstance().getCompanyRoleInfoById(roleId);
                depName += role.optString("departmentname");
            }

            JSONObject userInfo = createUserResult(username, depName, mobile);
            // The single sign-on payload pairs the token with the report user's name, departments
            // and mobile.
            WeiXinDebuggerSingleSignOn singleSignOn = new WeiXinDebuggerSingleSignOn(token, userInfo);

            JSONObject result = JSONObject.create();
            result.put(WeiXinConstants.KEY_PLUGIN_ERROR_CODE, WeiXinConstants.ERROR_CODE_OK);
            result.put("singleSignOn", singleSignOn.toJSONObject());

            WebUtils.flushSuccessMessageAutoClose(req, res, result);
        } else {
            // Reached only when the agent-detail call is not OK.
            WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "获取微信应用信息失败");
        }

    }

    /**
     * Builds the user object with keys user, department and mobile, as shown on the debug page
     * result.
     */
    private JSONObject createUserResult(String userName, String department, String mobile) throws JSONException {
        JSONObject userObj = JSONObject.create();
        userObj.put("user", userName);
        userObj.put("department", department);
        userObj.put("mobile", mobile);
        return userObj;
    }

    private void handleMessagePushResult(HttpServletRequest req, HttpServletResponse res, String fineSecret, String corpId) throws Exception {
        // weiXinUser holds a report username, read from the fsUser parameter.
        String weiXinUser = WebUtils.getHTTPRequestParameter(req, "fsUser");
        String token = WeiXinRequest.getTokenByRequest(corpId, fineSecret);

        if (!checkToken(req, res, token)) {
            return;
        }

        JSONObject messageJSON = JSONObject.create();
        // messageHead gathers the failure text: each failing branch below appends its reason, and
        // a single failure response at the end sends the combined string.
        String messageHead = "推送消息失败:";

        // Linear scan over all report users for an exact username match; null entries are skipped
        // and the loop stops at the first hit.
        boolean containsUser = false;
        List<User> allUsers = UserControl.getInstance().findAllUser();
        for (User user : allUsers) {
            if (user != null) {
                if (ComparatorUtils.equals(user.getUsername(), weiXinUser)) {
                    containsUser = true;
                    break;
                }
            }
        }
        if (!containsUser) {
            WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, messageHead + "没有对应的报表用户:" + weiXinUser);
            return;
        }

        // Maps the report user to a WeiXin user id; an empty result means no linked WeiXin account
        // was found.
        String weiXinUserId = WeiXinManager.getInstance().fsUser2WeiXinInfo(weiXinUser);
        if (StringUtils.isEmpty(weiXinUserId)) {
            WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, String.format("%s没有找到报表用户%s对应的微信用户", messageHead, weiXinUser));
            return;
        }

        // The agent found by secret only decides whether a message is sent; the agent id placed in
        // the message comes from the token.
        WeiXinAgent agent = WeiXinAgentUtils.getAgentBySecret(fineSecret);
        if (agent != null) {
            String agentId = WeiXinAgentUtils.getAgentIdByToken(token);
            if (StringUtils.isEmpty(agentId)) {
                WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, "获取微信应用ID失败");
                return;
            }
            WeiXinMessage pushMessage = createTestPushMessage(Long.valueOf(agentId));
            // The result falls into one of three cases: OK, a failure whose error message is
            // appended to messageHead, or neither, which is reported as an empty result.
            JSONObject result = WeiXinRequest.sendMessageToUser(pushMessage, fineSecret, weiXinUserId);
            if (WeiXinRequest.isOk(result)) {
                // On success the token and the sent message's JSON go under messagePush, and the
                // return skips the trailing failure response.
                WeiXinDebuggerMessagePush messagePush = new WeiXinDebuggerMessagePush(token, pushMessage.createMessageJSONObject());

                messageJSON.put(WeiXinConstants.KEY_PLUGIN_ERROR_CODE, WeiXinConstants.ERROR_CODE_OK);
                messageJSON.put("messagePush", messagePush.toJSONObject());

                WebUtils.flushSuccessMessageAutoClose(req, res, messageJSON);
                return;
            } else if (WeiXinRequest.isFail(result)) {
                messageHead += result.optString(WeiXinApiConstant.KEY_ERR_MSG);
            } else {
                messageHead += "请求推送消息结果为空";
            }
        } else {
            messageHead += "获取应用失败";
        }

        // Sends whichever reason was appended, e.g. "推送消息失败:获取应用失败" when no agent matched the
        // secret.
        WeiXinHttpUtils.doFailResponse(req, res, DebuggerConstants.ERROR_CODE_DEBUGGER, messageHead);
    }

    /**
     * Fixed test text addressed to the given agent id.
     */
    private WeiXinMessage createTestPushMessage(long agentId) {
        return new WeiXinTextMessage(agentId, "这是一条测试内容");
    }

    @Override
    public String getCMD() {
        // Command name under which this action is routed.
        return "debug_content";
    }
}
