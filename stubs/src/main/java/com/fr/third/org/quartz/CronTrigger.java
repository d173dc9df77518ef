// Stand-in for the host's API: Quartz 1.8.6's CronTrigger.
package com.fr.third.org.quartz;

public class CronTrigger extends org.quartz.CronTrigger {
    public CronTrigger(String name, String group) {
        super(name, group);
    }
}
