// Stand-in for the host's API: the host's Quartz Job, run as a real Quartz 1.8.6 job.
package com.fr.third.org.quartz;

public interface Job extends org.quartz.Job {

    void execute(JobExecutionContext context) throws JobExecutionException;

    @Override
    default void execute(org.quartz.JobExecutionContext context) throws org.quartz.JobExecutionException {
        execute(new JobExecutionContext(context));
    }
}
