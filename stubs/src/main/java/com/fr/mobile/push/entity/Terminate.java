// Stand-in for the host's API: a terminal a push action reaches (type 32 is WeChat).
package com.fr.mobile.push.entity;

public class Terminate {
    private long id = -1;
    private long actionId;
    private long terminate;
    private String agentID;
    private long agentIndex = -1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getActionId() {
        return actionId;
    }

    public long getTerminate() {
        return terminate;
    }

    public String getAgentID() {
        return agentID;
    }

    public long getAgentIndex() {
        return agentIndex;
    }

    public void setAgentIndex(long agentIndex) {
        this.agentIndex = agentIndex;
    }
}
