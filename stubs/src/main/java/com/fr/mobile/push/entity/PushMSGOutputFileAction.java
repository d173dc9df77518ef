// Stand-in for the host's API: the push output of a schedule task: its message, link, files and users.
package com.fr.mobile.push.entity;

import com.fr.fs.dao.FSDAOManager;

import java.util.List;

public class PushMSGOutputFileAction {
    private long id = -1;
    private long actionListId;
    /** 0-3; 3 sends the output file of attachType. */
    private int type;
    private String title;
    private String content;
    /** A picture under <env>/resources/mobile/push, or for type 3 the attach type. */
    private String mediaId;
    private int linkType;
    private String withLink;
    private int showType;
    /** Output files, relative to the env folder, joined by ','. */
    private String files;
    /** Platform user names, joined by ','. */
    private String users;

    public long getId() {
        return id;
    }

    public long getActionListId() {
        return actionListId;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getMediaId() {
        return mediaId;
    }

    public int getLinkType() {
        return linkType;
    }

    public String getWithLink() {
        return withLink;
    }

    public int getShowType() {
        return showType;
    }

    public String getFiles() {
        return files;
    }

    public String getUsers() {
        return users;
    }

    public List<Terminate> getTerminate() {
        return FSDAOManager.createSession().listByFieldValue(Terminate.class, "actionId", id);
    }
}
