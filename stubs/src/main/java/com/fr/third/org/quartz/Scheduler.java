// Stand-in for the host's API: the host's scheduler, handing on to a Quartz 1.8.6 scheduler.
package com.fr.third.org.quartz;

import org.quartz.SchedulerException;
import org.quartz.Trigger;

import java.util.Date;

public class Scheduler {
    private final org.quartz.Scheduler scheduler;

    public Scheduler(org.quartz.Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void pauseJob(String jobName, String groupName) throws SchedulerException {
        scheduler.pauseJob(jobName, groupName);
    }

    public boolean unscheduleJob(String triggerName, String groupName) throws SchedulerException {
        return scheduler.unscheduleJob(triggerName, groupName);
    }

    public boolean deleteJob(String jobName, String groupName) throws SchedulerException {
        return scheduler.deleteJob(jobName, groupName);
    }

    public Date scheduleJob(org.quartz.JobDetail jobDetail, Trigger trigger) throws SchedulerException {
        return scheduler.scheduleJob(jobDetail, trigger);
    }

    public void start() throws SchedulerException {
        scheduler.start();
    }
}
