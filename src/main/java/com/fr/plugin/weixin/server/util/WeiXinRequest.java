package com.fr.plugin.weixin.server.util;

import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.plugin.transform.FunctionRecorder;
import com.fr.plugin.weixin.server.WeiXinApiConstant;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinTokenMissedException;
import com.fr.plugin.weixin.server.entity.msg.WeiXinMessage;
import com.fr.plugin.weixin.server.params.AgentParams;
import com.fr.plugin.weixin.server.params.MenuParams;
import com.fr.stable.StringUtils;
import com.fr.third.javax.annotation.Nullable;

import java.io.File;

/**
 * Stateless entry point for the enterprise WeChat endpoints. Every URL comes from
 * WeiXinRequestUrl, so a configured proxy server replaces the default host for all calls. Most
 * methods fetch the agent token first, so a missing token raises WeiXinTokenMissedException before
 * any request is sent.
 */
@FunctionRecorder
public class WeiXinRequest {
    
    /**
     * 构造函数
     */
    private WeiXinRequest() {
    
    }
    
    /**
     * 从请求得到通行证
     *
     * @param corpId     企业Id
     * @param corpSecret 管理组的Secret
     * @return 通行证
     */
    public static String getTokenByRequest(String corpId, String corpSecret) {
        // Calls the endpoint with corpId and corpSecret directly rather than going through the
        // token cache. WeiXinTokenUtils uses this call to fill that cache.
        String tokenUrl = WeiXinRequestUrl.getInstance().getAccessToken(corpId, corpSecret);
        JSONObject tokenObject = WeiXinHttpUtils.httpRequest(tokenUrl, "GET", null);
        // A failed response yields the empty string, not an exception. That includes a null
        // response and one without errcode, so callers must test for emptiness.
        if (isOk(tokenObject)) {
            return tokenObject.optString("access_token", StringUtils.EMPTY);
        }
        return StringUtils.EMPTY;
    }
    
    /**
     * 发送信息(文本信息,图片信息...)给用户
     *
     * @param message     信息内容...
     * @param agentSecret 管理组密钥
     * @param toUsers     发送给的用户名
     * @return 返回的信息JSON
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    public static JSONObject sendMessageToUser(WeiXinMessage message, String agentSecret, String toUsers) throws JSONException, WeiXinTokenMissedException {
        // The token is fetched before the message is touched, so a missing token leaves the
        // message unchanged.
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        // This overwrites the recipient on the caller's own message object. The new value stays
        // set after the call returns.
        message.setToUser(toUsers);
        return WeiXinHttpUtils.httpRequest(WeiXinRequestUrl.getInstance().sendMessageUrl(accessToken), "POST", message.createMessageJSONObject().toString());
    }

    /**
     * 获取用户信息 - UserId
     *
     * @param code           认证Code
     * @param agentSecret    管理组密钥
     * @return 用户信息
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    @Nullable
    public static JSONObject getUserInfoByCode(String code, String agentSecret) throws WeiXinTokenMissedException {
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        return WeiXinHttpUtils.httpRequest(WeiXinRequestUrl.getInstance().getUserInfoUrl(accessToken, code), "GET", null);
    }

    /**
     * 根据UserId获取用户的详细信息
     *
     * @param agentSecret 密钥
     * @param userId      UserId
     * @return 用户详细信息
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    @Nullable
    public static JSONObject getDetailUserInfoByUserId(String agentSecret, String userId) throws WeiXinTokenMissedException {
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        return WeiXinHttpUtils.httpRequest(WeiXinRequestUrl.getInstance().getUserDetailUrl(accessToken, userId), "GET", null);
    }

    /**
     * 根据agent密钥请求部门列表
     *
     * @param agentSecret 密钥
     * @return 部门列表
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    @Nullable
    public static JSONObject getAgentDepartments(String agentSecret) throws WeiXinTokenMissedException {
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        // Split from the token-taking variant so callers that already hold a token skip the agent
        // lookup.
        return getAgentDepartmentsWithToken(accessToken);
    }

    /**
     * 从已有的token请求部门列表
     *
     * @param accessToken token
     * @return 部门列表JSON
     */
    public static JSONObject getAgentDepartmentsWithToken(String accessToken) {
        return WeiXinHttpUtils.httpRequest(WeiXinRequestUrl.getInstance().getAllDepartmentUrl(accessToken), "GET", null);
    }

    /**
     * 获取部门的成员
     *
     * @param agentSecret 密钥
     * @param departmentId 部门id
     * @param fetchChild 是否需要请求子部门
     * @return 部门成员
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    @Nullable
    public static JSONObject getUserInDepartment(String agentSecret, long departmentId, int fetchChild) throws WeiXinTokenMissedException {
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        return WeiXinHttpUtils.httpRequest(WeiXinRequestUrl.getInstance().getUserInDepartmentUrl(accessToken, departmentId, fetchChild), "GET", null);
    }

    /**
     * 获取此token下的Agent
     *
     * @param agentSecret agent密钥
     * @return 此token下的Agent
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    @Nullable
    public static JSONObject getAgentList(String agentSecret) throws WeiXinTokenMissedException {
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        return getAgentListWithToken(accessToken);
    }

    /**
     * 从已有的token请求agent列表
     *
     * @param accessToken token
     * @return agent列表JSON
     */

    public static JSONObject getAgentListWithToken(String accessToken) {
        return WeiXinHttpUtils.httpRequest(WeiXinRequestUrl.getInstance().getAgentUrl(accessToken), "GET", null);
    }

    /**
     * 获取应用具体信息
     *
     * @param accessToken token
     * @param agentId     应用Id
     * @return 应用具体信息
     */
    @Nullable
    public static JSONObject getAgentDetailWithToken(String accessToken, long agentId) {
        return WeiXinHttpUtils.httpRequest(WeiXinRequestUrl.getInstance().getAgentDetailUrl(accessToken, agentId), "GET", null);
    }

    /**
     * 获取企业的标签列表
     *
     * @param agentSecret agent密钥
     * @return 标签列表
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    @Nullable
    public static JSONObject getTagList(String agentSecret) throws WeiXinTokenMissedException {
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        return WeiXinHttpUtils.httpRequest(WeiXinRequestUrl.getInstance().getTagListUrl(accessToken), "GET", null);
    }

    /**
     * 根据TagId分人员
     *
     * @param agentSecret agent密钥
     * @param tagId 标签Id
     * @return 人员列表
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    @Nullable
    public static JSONObject getUserInTagList(String agentSecret, int tagId) throws WeiXinTokenMissedException {
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        return WeiXinHttpUtils.httpRequest(WeiXinRequestUrl.getInstance().getTagByTagId(accessToken, tagId), "GET", null);
    }

    /**
     * 检测企业CorpId的类型
     *
     * @param corpId     corpId
     * @param corpSecret corpSecret
     * @return 无效时为-998, 应用多于一个时为1, 否则为2
     */
    public static int checkCorpIdType(String corpId, String corpSecret) {
        // Result codes: -998 when no token can be obtained or the agent list request gives no list.
        // 1 when more than one agent is listed, 2 for zero or one agent.
        String token = getTokenByRequest(corpId, corpSecret);
        if (StringUtils.isEmpty(token)) {
            return WeiXinConstants.WEIXIN_AGENT_TYPE_UNKNOWN;
        }
        // Uses the token just requested from the given corpId and corpSecret, not a cached agent
        // token, so the check reflects the credentials as entered.
        JSONObject jso = getAgentListWithToken(token);
        if (jso == null) {
            return WeiXinConstants.WEIXIN_AGENT_TYPE_UNKNOWN;
        }
        JSONArray agentArray = jso.optJSONArray("agentlist");
        if (agentArray == null) {
            return WeiXinConstants.WEIXIN_AGENT_TYPE_UNKNOWN;
        }
        if (agentArray.length() > 1) {
            return WeiXinConstants.WEIXIN_AGENT_TYPE_MANAGEMENT_GROUP;
        } else {
            return WeiXinConstants.WEIXIN_AGENT_TYPE_CORP;
        }
    }

    /**
     * 获取JsApiTicket
     *
     * @param agentSecret 密钥
     * @return 返回的JSON
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    @Nullable
    public static JSONObject getJSApiTicket(String agentSecret) throws WeiXinTokenMissedException {
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        return WeiXinHttpUtils.httpRequest(WeiXinRequestUrl.getInstance().getJSApiTicket(accessToken), "GET", null);
    }

    /**
     * 设置Agent的各项参数
     *
     * @param agentSecret agent密钥
     * @param agentParams 需要更改的参数列表(Logo,名字,关注,描述)
     * @return 返回信息
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    @Nullable
    public static JSONObject setAgent(String agentSecret, AgentParams agentParams) throws JSONException, WeiXinTokenMissedException {
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        return WeiXinHttpUtils.httpRequest(WeiXinRequestUrl.getInstance().setAgentUrl(accessToken), "POST", agentParams.toJSONObject().toString());
    }

    /**
     * 创建自定义菜单
     *
     * @param agentSecret agent密钥
     * @param agentId Agent的ID
     * @param menuParams 菜单参数
     * @return 返回信息
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    @Nullable
    public static JSONObject createMenu(String agentSecret, String agentId, MenuParams menuParams) throws JSONException, WeiXinTokenMissedException {
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        return WeiXinHttpUtils.httpRequest(WeiXinRequestUrl.getInstance().createMenuUrl(accessToken, agentId), "POST", menuParams.toJSONObject().toString());
    }

    /**
     * 获取该APP的菜单列表
     *
     * @param agentSecret agent密钥
     * @param agentId Agent的ID
     * @return 返回信息
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    @Nullable
    public static JSONObject getMenu(String agentSecret, String agentId) throws WeiXinTokenMissedException {
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        return WeiXinHttpUtils.httpRequest(WeiXinRequestUrl.getInstance().getMenuUrl(accessToken, agentId), "GET", null);
    }

    /**
     * 删除该APP的菜单列表
     *
     * @param agentSecret agent密钥
     * @param agentId Agent的ID
     * @return 返回信息
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    @Nullable
    public static JSONObject deleteMenu(String agentSecret, String agentId) throws WeiXinTokenMissedException {
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        return WeiXinHttpUtils.httpRequest(WeiXinRequestUrl.getInstance().deleteMenuUrl(accessToken, agentId), "GET", null);
    }

    /**
     * 上传媒体文件
     *
     * @param agentSecret agent密钥
     * @param type 媒体文件类型
     * @param file 媒体文件
     * @return 返回信息
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    @Nullable
    public static JSONObject uploadMedia(String agentSecret, String type, File file) throws WeiXinTokenMissedException {
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        return WeiXinHttpUtils.uploadFile(WeiXinRequestUrl.getInstance().uploadMediaUrl(accessToken, type), file);
    }

    /**
     * 下载媒体文件
     *
     * @param agentSecret agent密钥
     * @param mediaId 媒体文件Id
     * @return 返回信息
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    public static String downloadMedia(String agentSecret, String mediaId) throws WeiXinTokenMissedException {
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        // Unlike the other calls, this returns a String rather than a JSON object.
        return WeiXinHttpUtils.downloadMedia(WeiXinRequestUrl.getInstance().downloadMediaUrl(accessToken, mediaId), "GET", null);
    }

    /**
     * 上传图片文件
     *
     * @param agentSecret agent密钥
     * @param file 图片文件
     * @return 返回信息
     * @throws WeiXinTokenMissedException TOKEN丢失异常
     */
    public static JSONObject uploadImg(String agentSecret, File file) throws WeiXinTokenMissedException {
        String accessToken = WeiXinTokenUtils.getAgentToken(agentSecret);
        return WeiXinHttpUtils.uploadFile(WeiXinRequestUrl.getInstance().uploadImgUrl(accessToken), file);
    }

    /**
     * 检测向微信请求返回是否成功
     *
     * @param response 请求返回值Json对象
     * @return 是否成功
     */
    public static boolean isOk(@Nullable JSONObject response) {
        // errcode defaults to -999 when absent, so a response without errcode never counts as
        // success. For example, {} is not ok.
        return response != null && response.optInt(WeiXinApiConstant.KEY_ERR_CODE, WeiXinApiConstant.ERR_CODE_UNKNOWN) == WeiXinApiConstant.ERR_CODE_OK;
    }

    /**
     * 检测向微信请求返回是否失败
     *
     * @param response 请求返回值Json对象
     * @return 是否失败
     */
    public static boolean isFail(@Nullable JSONObject response) {
        // A null response is neither ok nor failed, because isOk and isFail both return false for
        // it, so callers must check null separately. {"errcode":40014} is failed, and so is {},
        // since errcode then defaults to -999.
        return response != null && response.optInt(WeiXinApiConstant.KEY_ERR_CODE, WeiXinApiConstant.ERR_CODE_UNKNOWN) != WeiXinApiConstant.ERR_CODE_OK;
    }

    /**
     * 检测向微信请求返回是否以指定错误码失败
     *
     * @param response 请求返回值Json对象
     * @param errCode  错误码
     * @return 是否失败
     */
    public static boolean isFail(@Nullable JSONObject response, int errCode) {
        // isFail runs first and guarantees response is non-null before the second optInt. Passing
        // errCode 0 always returns false, because isFail already excludes errcode 0.
        return isFail(response) && response.optInt(WeiXinApiConstant.KEY_ERR_CODE, WeiXinApiConstant.ERR_CODE_UNKNOWN) == errCode;
    }
}
