// Stand-in for the host's API: a message the host hands to the mobile message providers.
package com.fr.base.platform.msg;

public class Message {
    private final String type;
    private final long id;
    private final String title;
    private final String content;

    public Message(String type, long id, String title, String content) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
