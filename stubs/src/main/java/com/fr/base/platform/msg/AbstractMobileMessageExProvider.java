// Stand-in for the host's API: a provider that caches the messages of one mobile terminal type.
package com.fr.base.platform.msg;

import java.util.Map;

public abstract class AbstractMobileMessageExProvider {
    public abstract Map<String, Message> initListMap();

    public abstract void injectMessageCache(long terminalType, Message message);

    public abstract void clearListMap();

    public abstract long getTerminalType();
}
