package com.fr.plugin.weixin.server.util;

import com.fr.general.ComparatorUtils;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinTokenMissedException;
import com.fr.plugin.weixin.server.entity.WeiXinAgent;
import com.fr.plugin.weixin.server.entity.WeiXinCachedToken;
import com.fr.stable.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 有关企业微信Token的工具
 */
public class WeiXinTokenUtils {
	// key = Agent CorpSecret, value = 微信同步TOKEN对象
	private static final Map<String, WeiXinCachedToken> tokenMap = new HashMap<String, WeiXinCachedToken>();

	/**
	 * 构造函数
	 */
	private WeiXinTokenUtils() {
	}

	/**
	 * 得到TOKEN
	 *
	 * @param agentSecret 管理组密钥
	 * @return TOKEN
	 */
	public static String getAgentToken(String agentSecret) throws WeiXinTokenMissedException {
		// The agent is looked up by secret, then that agent's corpId and secret are used. No
		// agent, or an empty token, raises WeiXinTokenMissedException, so this never returns the
		// empty string.
		String token = StringUtils.EMPTY;
		WeiXinAgent agent = WeiXinAgentUtils.getAgentBySecret(agentSecret);
		if (agent != null) {
			token = getAgentToken(agent.getCorpId(), agent.getSecret());
		}

		if (StringUtils.isNotEmpty(token)) {
			return token;
		} else {
			throw new WeiXinTokenMissedException();
		}
	}

	/**
	 * 得到TOKEN
	 *
	 * @param corpId 企业ID
	 * @param agentSecret 管理组密钥
	 * @return TOKEN
	 */
	public static synchronized String getAgentToken(String corpId, String agentSecret) {
		// The cached token is returned only if it is under 5400000 ms (90 minutes) old and base
		// URL, corpId and secret all equal the recorded ones. Switching the proxy server therefore
		// forces a new request. Synchronized, as the map is shared by all requests.
		if (tokenMap.containsKey(agentSecret)) {
			// 如果通行证容器中存在通行证
			long nowTime = System.currentTimeMillis();
			WeiXinCachedToken lastToken = tokenMap.get(agentSecret);
			if (nowTime - lastToken.getLastTokenTime() < WeiXinConstants.TOKEN_EXPIRE_TIME
					&& ComparatorUtils.equals(WeiXinRequestUrl.getInstance().getBaseUrl(), lastToken.getUrl())
					&& ComparatorUtils.equals(corpId, lastToken.getCorpId())
					&& ComparatorUtils.equals(agentSecret, lastToken.getSecret())
					) {

				return lastToken.getCachedToken();
			} else {
				// 如果已经过期
				return getToken(corpId, agentSecret);
			}
		} else {
			// 如果通行证容器中不存在通行证
			return getToken(corpId, agentSecret);
		}
	}

	/**
	 * Always issues a request and drops any entry for this secret. Only a non-empty token is stored;
	 * the empty string returned on failure is not.
	 */
	public static synchronized String getToken(String corpId, String agentSecret) {
		WeiXinCachedToken cachedToken = new WeiXinCachedToken();
		String token = WeiXinRequest.getTokenByRequest(corpId, agentSecret);

		cachedToken.setLastTokenTime(System.currentTimeMillis());
		cachedToken.setCachedToken(token);
		cachedToken.setUrl(WeiXinRequestUrl.getInstance().getBaseUrl());
		cachedToken.setCorpId(corpId);
		cachedToken.setSecret(agentSecret);

		tokenMap.remove(agentSecret);
		if (StringUtils.isNotEmpty(token)) {
			tokenMap.put(agentSecret, cachedToken);
		}

		return token;
	}

}
