/*
 * Mutable pair of a cached ticket string and a long time value, with no expiry or validation logic
 * of its own; callers decide how the time is compared and refreshed.
 */
package com.fr.plugin.weixin.server.entity;

public class WeiXinCachedTicket {
    private String cachedTicket;
    private long lastTicketTime;

    public String getCachedTicket() {
        return cachedTicket;
    }

    public void setCachedTicket(String cachedTicket) {
        this.cachedTicket = cachedTicket;
    }

    public long getLastTicketTime() {
        return lastTicketTime;
    }

    public void setLastTicketTime(long lastTicketTime) {
        this.lastTicketTime = lastTicketTime;
    }
}
