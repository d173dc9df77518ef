// Stand-in for the host's API: a message the host hands to the mobile message providers; its
// type and id join into the providers' cache key.
package com.fr.base.platform.msg;

public class Message {
    private final String type;
    private final long id;

    public Message(String type, long id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public long getId() {
        return id;
    }
}
