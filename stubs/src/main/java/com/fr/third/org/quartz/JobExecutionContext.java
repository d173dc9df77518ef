// Stand-in for the host's API: the context a job runs in, over Quartz 1.8.6's.
package com.fr.third.org.quartz;

public class JobExecutionContext {
    private final org.quartz.JobExecutionContext context;

    public JobExecutionContext(org.quartz.JobExecutionContext context) {
        this.context = context;
    }

    public org.quartz.JobExecutionContext getContext() {
        return context;
    }
}
