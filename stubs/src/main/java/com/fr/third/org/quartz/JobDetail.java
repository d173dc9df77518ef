// Stand-in for the host's API: Quartz 1.8.6's JobDetail.
package com.fr.third.org.quartz;

public class JobDetail extends org.quartz.JobDetail {
    public JobDetail(String name, String group, Class jobClass) {
        super(name, group, jobClass);
    }
}
