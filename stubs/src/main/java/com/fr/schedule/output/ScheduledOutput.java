// Stand-in for the host's API: the output of a task.
package com.fr.schedule.output;

import com.fr.fs.dao.FSDAOManager;

import java.util.List;

public class ScheduledOutput {
    private long id = -1;
    private long fileActionListId;

    public long getId() {
        return id;
    }

    public FileActionList getOutputFileActionList() {
        List list = FSDAOManager.createSession().listByFieldValue(FileActionList.class, "id", fileActionListId);
        return list.isEmpty() ? null : (FileActionList) list.get(0);
    }
}
