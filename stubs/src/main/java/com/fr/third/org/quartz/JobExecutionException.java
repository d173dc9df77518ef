// Stand-in for the host's API: Quartz 1.8.6's JobExecutionException.
package com.fr.third.org.quartz;

public class JobExecutionException extends org.quartz.JobExecutionException {
}
