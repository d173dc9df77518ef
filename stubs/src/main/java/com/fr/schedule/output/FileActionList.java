// Stand-in for the host's API: the output actions of a task.
package com.fr.schedule.output;

public class FileActionList {
    private long id = -1;

    public long getId() {
        return id;
    }
}
