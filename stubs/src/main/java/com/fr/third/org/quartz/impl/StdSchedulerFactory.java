// Stand-in for the host's API: hands on to Quartz 1.8.6's default scheduler.
package com.fr.third.org.quartz.impl;

import com.fr.third.org.quartz.Scheduler;
import org.quartz.SchedulerException;

public class StdSchedulerFactory {
    public static Scheduler getDefaultScheduler() throws SchedulerException {
        return new Scheduler(org.quartz.impl.StdSchedulerFactory.getDefaultScheduler());
    }
}
