package com.fr.plugin.weixin.server.util;

import com.fr.plugin.weixin.server.WeiXinManager;
import com.fr.stable.StringUtils;

/**
 * Builds endpoint URLs. Every builder except getAccessToken(String) starts from getBaseUrl(),
 * which is re-read on each call.
 */
public class WeiXinRequestUrl {
	/**
	 * Holder idiom: the instance is created on the first getInstance() call, and class
	 * initialization makes that creation thread-safe.
	 */
	private static class Holder {
		private final static WeiXinRequestUrl INSTANCE = new WeiXinRequestUrl();
	}

	public static final String DEFAULT_BASE_URL = "https://qyapi.weixin.qq.com";
	
	/**
	 * Within this class it is only read, never assigned; getBaseUrl falls back to it when no proxy
	 * is set.
	 */
	private String baseUrl = DEFAULT_BASE_URL;
	
	// singleton模式, holder
	private WeiXinRequestUrl() {
	}

	public static WeiXinRequestUrl getInstance() {
		return Holder.INSTANCE;
	}

	public String getBaseUrl() {
		// The proxy setting is read on every call, so a change affects the next URL built. A
		// non-empty proxy value replaces the whole host part. The token cache compares against
		// this value.
		String proxyServer = WeiXinManager.getInstance().getProxyServer();
		if (StringUtils.isNotEmpty(proxyServer)) {
			return proxyServer;
		}
		return baseUrl;
	}

	/**
	 * 获得AccessToken的Url, 需要GET
	 * 
	 * @param serverUrl
	 *            服务器地址
	 * @return Url
	 */
	public String getAccessToken(String serverUrl) {
		// Builds on the given serverUrl instead of getBaseUrl and adds no query string.
		return serverUrl + "/cgi-bin/gettoken";
	}

	/**
	 * 获得AccessToken的Url, 需要GET
	 * 
	 * @param corpId
	 *            企业的CorpId
	 * @param corpSecret
	 *            企业的CorpSecret
	 * @return Url
	 */
	public String getAccessToken(String corpId, String corpSecret) {
		return String.format(this.getBaseUrl() + "/cgi-bin/gettoken?corpid=%s&corpsecret=%s",
				corpId, corpSecret);
	}

	/**
	 * 获得发送消息的Url, 需要POST
	 * 
	 * @param accessToken
	 *            授权
	 * @return Url
	 */
	public String sendMessageUrl(final String accessToken) {
		return this.getBaseUrl() + "/cgi-bin/message/send?access_token=" + accessToken;
	}

	/**
	 * 获得用户信息的Url, 需要GET
	 *
	 * @param accessToken
	 *            授权
	 * @param code 认证Code
	 * @return Url
	 */
	public String getUserInfoUrl(final String accessToken, final String code) {
		return String.format(this.getBaseUrl() + "/cgi-bin/user/getuserinfo?access_token=%s&code=%s", accessToken, code);
	}

	/**
	 * 获得用户信息(详细)的Url, 需要GET
	 *
	 * @param accessToken
	 *            授权
	 * @param userId userId
	 * @return Url
	 */
	public String getUserDetailUrl(final String accessToken, final String userId) {
		return String.format(this.getBaseUrl() + "/cgi-bin/user/get?access_token=%s&userid=%s", accessToken, userId);
	}

	/**
	 * 获得部门列表
	 *
	 * @param accessToken 授权
	 * @param departmentId 部门Id
	 * @return Url
	 */
	public String getDepartmentByIdUrl(final String accessToken, int departmentId) {
		// Same endpoint as getAllDepartmentUrl, narrowed by the id parameter.
		return String.format(this.getBaseUrl() + "/cgi-bin/department/list?access_token=%s&id=%s"
				, accessToken, String.valueOf(departmentId));
	}

	/**
	 * 获得全部部门列表
	 *
	 * @param accessToken 授权
	 * @return Url
	 */
	public String getAllDepartmentUrl(final String accessToken) {
		return this.getBaseUrl() + "/cgi-bin/department/list?access_token=" + accessToken;
	}

	/**
	 * 获得部门里的用户列表
	 *
	 * @param accessToken 授权
	 * @param departmentId 部门Id
	 * @param fetchChild 是否获取子部门
	 * @return Url
	 */
	public String getUserInDepartmentUrl(final String accessToken, long departmentId, int fetchChild) {
		return String.format(this.getBaseUrl() + "/cgi-bin/user/list?access_token=%s&department_id=%s&fetch_child=%s"
				, accessToken, String.valueOf(departmentId), String.valueOf(fetchChild));
	}

	/**
	 * 获得应用列表
	 * @param accessToken 授权
	 * @return Url
	 */
	public String getAgentUrl(final String accessToken) {
		return this.getBaseUrl() + "/cgi-bin/agent/list?access_token=" + accessToken;
	}

	/**
	 * 获取应用具体信息
	 *
	 * @param accessToken 授权
	 * @param agentId 应用Id
	 * @return Url
	 */
	public String getAgentDetailUrl(final String accessToken, long agentId) {
		return String.format(this.getBaseUrl() + "/cgi-bin/agent/get?access_token=%s&agentid=%s"
				, accessToken, String.valueOf(agentId));
	}

	/**
	 * 获取标签列表
	 *
	 * @param accessToken 令牌
	 * @return Url
	 */
	public String getTagListUrl(final String accessToken) {
		return this.getBaseUrl() + "/cgi-bin/tag/list?access_token=" + accessToken;
	}

	/**
	 * 根据TagId查找成员
	 *
	 * @param accessToken 令牌
	 * @param tagId 标签Id
	 * @return Url
	 */
	public String getTagByTagId(final String accessToken, int tagId) {
		return String.format(this.getBaseUrl() + "/cgi-bin/tag/get?access_token=%s&tagid=%s"
				, accessToken, String.valueOf(tagId));
	}

	/**
	 * 获取JSApiTicket
	 *
	 * @param accessToken 授权
	 * @return Url
	 */
	public String getJSApiTicket(final String accessToken) {
		return this.getBaseUrl() + "/cgi-bin/get_jsapi_ticket?access_token=" + accessToken;
	}

	/**
	 * 设置应用的选项
	 *
	 * @param accessToken 授权
	 * @return Url
	 */
	public String setAgentUrl(String accessToken) {
		return this.getBaseUrl() + "/cgi-bin/agent/set?access_token=" + accessToken;
	}

	/**
	 * 创建菜单的Url
	 *
	 * @param accessToken 授权
	 * @param agentId App的Id
	 * @return Url
	 */
	public String createMenuUrl(String accessToken, String agentId) {
		return String.format(this.getBaseUrl() + "/cgi-bin/menu/create?access_token=%s&agentid=%s"
				, accessToken, agentId);
	}

	/**
	 * 获取菜单列表的Url
	 *
	 * @param accessToken 授权
	 * @param agentId App的Id
	 * @return Url
	 */
	public String getMenuUrl(String accessToken, String agentId) {
		return String.format(this.getBaseUrl() + "/cgi-bin/menu/get?access_token=%s&agentid=%s"
				, accessToken, agentId);
	}

	/**
	 * 删除菜单列表的Url
	 *
	 * @param accessToken 授权
	 * @param agentId App的Id
	 * @return Url
	 */
	public String deleteMenuUrl(String accessToken, String agentId) {
		return String.format(this.getBaseUrl() + "/cgi-bin/menu/delete?access_token=%s&agentid=%s"
				, accessToken, agentId);
	}

	/**
	 * 上传媒体文件的Url
	 *
	 * @param accessToken 授权
	 * @param type 媒体类型
	 * @return Url
	 */
	public String uploadMediaUrl(String accessToken, String type) {
		return String.format(this.getBaseUrl() + "/cgi-bin/media/upload?access_token=%s&type=%s"
				, accessToken, type);
	}

	/**
	 * 下载媒体文件的Url
	 *
	 * @param accessToken 授权
	 * @param mediaId 媒体文件Id
	 * @return Url
	 */
	public String downloadMediaUrl(String accessToken, String mediaId) {
		return String.format(this.getBaseUrl() + "/cgi-bin/media/get?access_token=%s&media_id=%s"
				, accessToken, mediaId);
	}

	/**
	 * 上传图片的Url
	 *
	 * @param accessToken 授权
	 * @return Url
	 */
	public String uploadImgUrl(String accessToken) {
		return this.getBaseUrl() + "/cgi-bin/media/uploadimg?access_token=" + accessToken;
	}
}
