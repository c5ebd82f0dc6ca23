/*
 * Holds one process-wide Quartz Scheduler, built lazily through StdSchedulerFactory. Callers add
 * jobs with triggers, start the scheduler, fire jobs by name, register a listener for the SmallFS
 * group, interrupt running jobs and shut it down. Most mutating methods are synchronized on the
 * single instance, and getInstance is synchronized on the class, so concurrent first calls create
 * one scheduler.
 */
package com.huawei.datasight.smallfs.server;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Matcher;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

public final class JobScheduler {
	public static final Log LOG = LogFactory.getLog(JobScheduler.class);
	
	private static JobScheduler jobScheduler = null;
	private final SchedulerFactory sf;	
	private final Scheduler sched;

	private static final String SCHEDULE_GROUP = "SmallFS";

	/**
	 * StdSchedulerFactory reads its Quartz properties when getScheduler is called, so
	 * configuration errors surface as a SchedulerException from getInstance.
	 */
	private JobScheduler() throws SchedulerException  {
		sf = new StdSchedulerFactory();
		sched = sf.getScheduler();
	}

	/**
	 * Returns the shared scheduler, creating it on first use.
	 * 
	 * @throws SchedulerException
	 */
    public static synchronized JobScheduler getInstance()
			throws SchedulerException {
		if (jobScheduler == null) {
			jobScheduler = new JobScheduler();
		}
		return jobScheduler;
	}

    /**
	 * Adds a job with its trigger to the scheduler.
	 * 
	 * @throws SchedulerException
	 */
	public synchronized void addScheduleJob(JobDetail job, Trigger trigger) throws SchedulerException {
		sched.scheduleJob(job, trigger);
	}

	/**
	 * Starts firing triggers.
	 * 
	 * @throws SchedulerException
	 */
	public synchronized void startScheduler() throws SchedulerException {
		sched.start();
	}

	/**
	 * Logs the scheduled jobs and their next fire times.
	 * 
	 * @throws SchedulerException
	 */
	public void schedulerStatus() throws SchedulerException {
		// Before start nothing is listed, even if jobs were added.
		if (!sched.isStarted()) {
			LOG.info("Scheduler hasn't started!");
			return;
		}
		if(sched.getJobGroupNames() == null || sched.getJobGroupNames().size() == 0 ){
			LOG.info("There is not job to schedule.");
			return;
		}
		LOG.info("List all the scheduled jobs!");
		for (String groupName : sched.getJobGroupNames()) {
			for (JobKey jobKey : sched.getJobKeys(GroupMatcher.<JobKey> jobGroupEquals(groupName))) {
				String jobName = jobKey.getName();
				String jobGroup = jobKey.getGroup();

				// get job's trigger
				List<? extends Trigger> triggers = sched.getTriggersOfJob(jobKey);
				// Only the next fire time of the first trigger of each job is logged.
				Date nextFireTime = triggers.get(0).getNextFireTime();

				LOG.info("[jobName] : " + jobName + " [groupName] : " + jobGroup + " - [next file time] : "
						+ nextFireTime);
			}
		}
	}

	/**
	 * Trigger job by job name immediately.
	 * 
	 * @param job
	 *            Job name.
	 * @param group
	 *            Job group name.
	 */
	public synchronized void triggerJob(String job, String group) {
		try {
			Set<JobKey> jobkeys = sched.getJobKeys(GroupMatcher.jobGroupEquals(group));
			for (JobKey jk : jobkeys) {
				// Names match without regard to case, and every matching key in the group is
				// fired.
				if (jk.getName().equalsIgnoreCase(job)) {
					LOG.info("execute job " + job + " now.");
					sched.triggerJob(jk);
				}
			}
		} catch (SchedulerException e) {
			LOG.error("schedule job " + job + " failed", e);
		}
	}

	/**
	 * Shuts down scheduler.
	 * @throws SchedulerException 
	 */
	public synchronized void shutdownScheduler() throws SchedulerException {
		sched.shutdown();
	}

	/**
	 * Set job execute event listener to scheduler.
	 */
	public void setJobListener(JobListener jobListener) {
		try {
			// Events are delivered only for jobs whose group is exactly SmallFS; jobs in other
			// groups never reach the listener.
			sched.getListenerManager().addJobListener(jobListener, new Matcher<JobKey>() {
				private static final long serialVersionUID = -4605142082938600354L;

				public boolean isMatch(final JobKey key) {
					if (SCHEDULE_GROUP.equals(key.getGroup())) {
						return true;
					} else {
						return false;
					}
				}
			});
		} catch (SchedulerException e) {
			LOG.error("Error setting job listeners ", e);
		}
	}

	/**
	 * Sends an interrupt request for each currently executing job by its key; a SchedulerException
	 * from any request ends the loop and propagates.
	 */
	public void interruptAll() throws SchedulerException {
		if (sched != null) {
			List<JobExecutionContext> currentlyExecutingJobs = sched.getCurrentlyExecutingJobs();
			for (JobExecutionContext jec : currentlyExecutingJobs) {
				sched.interrupt(jec.getJobDetail().getKey());
			}
		}
	}

}
