// Stand-in for the host's API: a schedule task.
package com.fr.schedule.task;

import com.fr.fs.dao.FSDAOManager;
import com.fr.schedule.output.ScheduledOutput;

import java.util.List;

public class ScheduleTask {
    private long id = -1;
    private String name;
    private long scheduledOutputId;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ScheduledOutput getScheduledOutput() {
        List list = FSDAOManager.createSession().listByFieldValue(ScheduledOutput.class, "id", scheduledOutputId);
        return list.isEmpty() ? null : (ScheduledOutput) list.get(0);
    }
}
