/*
 * Caches messages for the WeiXin terminal in one static map shared by all instances. The key is
 * the message type concatenated with the message id. A later message with the same key replaces
 * the earlier one, and clearListMap empties the map for every instance at once.
 */
package com.fr.plugin.weixin.server.web;

import com.fr.base.platform.msg.AbstractMobileMessageExProvider;
import com.fr.base.platform.msg.Message;
import com.fr.plugin.weixin.server.WeiXinConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WeiXinMessageExtensionProvider extends AbstractMobileMessageExProvider {

    //	 <message type + message id, message>
    private static Map<String, Message> weiXinListMap = new ConcurrentHashMap<String, Message>();

    @Override
    public Map<String, Message> initListMap() {
        return weiXinListMap;
    }

    @Override
    public void injectMessageCache(long terminalType, Message message) {
        String id = message.getType() + message.getId();
        // A message is stored only when the given terminal-type bit mask shares at least one bit
        // with TERMINATE_WEIXIN; otherwise it is dropped silently.
        if ((terminalType & getTerminalType()) != 0) {
            weiXinListMap.put(id, message);
        }
    }

    @Override
    public void clearListMap() {
        weiXinListMap.clear();
    }

    @Override
    public long getTerminalType() {
        return WeiXinConstants.TERMINATE_WEIXIN;
    }
}
