package com.fr.plugin.weixin.server.util;

import com.fr.general.FRLogger;
import com.fr.plugin.weixin.server.entity.WeiXinCachedTicket;
import com.fr.stable.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 缓存Ticket,TICKET是JSSDK使用的参数
 */
public class WeiXinTicketUtils {
    /**
     * Keyed by agent secret. Each entry holds the ticket and the time it was fetched.
     */
    private static final Map<String, WeiXinCachedTicket> ticketMap = new HashMap<String, WeiXinCachedTicket>();

    /**
     * 构造函数
     */
    private WeiXinTicketUtils() {
    }

    /**
     * 得到Ticket
     *
     * @param agentSecret 应用密钥
     * @return Ticket
     */
    public static synchronized String getAgentTicket(String agentSecret) {
        // A cached ticket is reused for 5400000 ms (90 minutes) after it was fetched. Older or
        // absent entries are fetched again. Synchronized, so no read sees a refetch half done.
        if (ticketMap.containsKey(agentSecret)) {
            // 如果容器中存在Ticket
            if (System.currentTimeMillis() - ticketMap.get(agentSecret).getLastTicketTime() < 5400000) {
                return ticketMap.get(agentSecret).getCachedTicket();
            } else {
                // 如果已经过期
                return getTicket(agentSecret);
            }
        } else {
            // 如果容器中不存在Ticket
            return getTicket(agentSecret);
        }
    }

    private static String getTicket(String agentSecret) {
        // Refetches for all secrets are serialized on the map lock.
        synchronized (ticketMap) {
            try {
                // If the request throws, the error is logged and the empty string is returned, and
                // the previous cache entry is left in place.
                String ticket = WeiXinRequest.getJSApiTicket(agentSecret).optString("ticket");
                WeiXinCachedTicket weiXinCachedTicket = new WeiXinCachedTicket();
                weiXinCachedTicket.setCachedTicket(ticket);
                weiXinCachedTicket.setLastTicketTime(System.currentTimeMillis());

                ticketMap.remove(agentSecret);
                ticketMap.put(agentSecret, weiXinCachedTicket);

                return ticket;
            } catch (Exception e) {
                FRLogger.getLogger().error(e.getMessage());
                return StringUtils.EMPTY;
            }
        }
    }
}
