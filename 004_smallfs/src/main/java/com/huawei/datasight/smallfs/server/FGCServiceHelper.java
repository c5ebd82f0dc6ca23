/*
 * Queries and waits on jobs by ID string across two back ends. IDs containing "local" go through
 * the shared JobClient or the passed Job. All others are parsed as YARN application IDs and looked
 * up with a YarnClient created, started and stopped within each call. A static field holds the ID
 * of the job currently running.
 */
package com.huawei.datasight.smallfs.server;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;

public final class FGCServiceHelper {

	private static final Log LOG = LogFactory.getLog(FGCServiceHelper.class);

	/**
	 * A single slot, so only one job ID is tracked at a time.
	 */
	private static String runnningJob;

	/**
	 * Set by FGCService at start-up; it must be assigned before any "local" ID is checked.
	 */
	static JobClient client;

	private FGCServiceHelper() {

	}

	public static boolean confirmJobIDFinished(String jobID, Configuration conf) {
		LOG.info("Attempting to check if job finished");
		// A null or empty ID counts as finished, so callers with no job proceed.
		if (jobID == null || jobID.isEmpty()) {

			return true;
		}

		// For local jobs an unknown ID or an IOException counts as not finished.
		if (jobID.contains("local")) {
			try {
				client.setConf(conf);
				RunningJob job = client.getJob(JobID.forName(jobID));
				if (null == job) {

					return false;
				} else {
					return job.isComplete();
				}

			} catch (IOException e) {
				LOG.error(e.getMessage());
				return false;
			}

		}

		YarnClient cli = YarnClient.createYarnClient();
		try {
			cli.init(conf);
			cli.start();
			// Field 1 is the cluster timestamp and field 2 the sequence number:
			// "application_1500000000000_0007" gives timestamp 1500000000000 and id 7.
			String[] split = jobID.split("_");
			ApplicationId appID = ApplicationId.newInstance(
					Long.parseLong(split[1]), Integer.parseInt(split[2]));
			ApplicationReport applicationReport = cli
					.getApplicationReport(appID);
			// FAILED, FINISHED and KILLED are terminal, so a failed or killed job also counts as
			// finished.
			if (applicationReport
					.getYarnApplicationState().equals(
							YarnApplicationState.FAILED)
					|| applicationReport.getYarnApplicationState().equals(
							YarnApplicationState.FINISHED)
					|| applicationReport.getYarnApplicationState().equals(
							YarnApplicationState.KILLED)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e1) {
			// Any lookup or parse error reports finished, the opposite of the local branch.
			LOG.error("Error getting the job status", e1);
			return true;
		}

		finally {
			cli.stop();
		}

	}

	/**
	 * Returns a RunningJob for local IDs and an ApplicationReport for YARN IDs, or null on an
	 * empty ID or error, so callers must check the type.
	 */
	public static Object getJob(String jobID, Configuration conf) {
		LOG.info("Attempting to check if job exists");
		if (jobID == null || jobID.isEmpty()) {

			return null;
		}

		if (jobID.contains("local")) {
			try {
				client.setConf(conf);
				return client.getJob(JobID.forName(jobID));

			} catch (IOException e) {
				LOG.error(e.getMessage());
				return null;
			}

		}

		YarnClient cli = YarnClient.createYarnClient();
		try {
			cli.init(conf);
			cli.start();
			String[] split = jobID.split("_");
			ApplicationId appID = ApplicationId.newInstance(
					Long.parseLong(split[1]), Integer.parseInt(split[2]));
			return cli.getApplicationReport(appID);

		} catch (Exception e1) {
			LOG.error("Error getting the job", e1);
			return null;
		}

		finally {
			cli.stop();
		}

	}

	/**
	 * Success means isSuccessful for local jobs and final status SUCCEEDED on YARN; the ID must
	 * not be null, and an empty one fails to parse and returns false.
	 */
	public static boolean isJobSuccess(String jobID, Configuration conf) {

		LOG.info("Attempting to get job success status");

		if (jobID.contains("local")) {
			try {
				client.setConf(conf);
				RunningJob job = client.getJob(JobID.forName(jobID));
				if (null == job) {
					return false;
				} else {
					return job.isSuccessful();
				}

			} catch (IOException e) {
				LOG.error(e.getMessage());
				return false;
			}

		}

		YarnClient yarnClient = YarnClient.createYarnClient();
		try {
			yarnClient.init(conf);
			yarnClient.start();
			String[] split = jobID.split("_");
			ApplicationId appID = ApplicationId.newInstance(
					Long.parseLong(split[1]), Integer.parseInt(split[2]));
			ApplicationReport applicationReport = yarnClient
					.getApplicationReport(appID);

			if (applicationReport
					.getFinalApplicationStatus().equals(
							FinalApplicationStatus.SUCCEEDED)) {
				return true;
			} else {

				return false;
			}

		} catch (Exception e1) {
			LOG.error("Error getting the job status", e1);
			return false;
		}

		finally {
			yarnClient.stop();
		}

	}

	public static String getRunnningJob() {
		return runnningJob;
	}

	public static void setRunnningJob(String runnningJob) {
		FGCServiceHelper.runnningJob = runnningJob;
	}

	public static void resetRunnningJob() {
		FGCServiceHelper.runnningJob = null;
	}

	/**
	 * For local IDs passedJob[0] must be given and true means only that waiting ended. On YARN it
	 * polls every second until a terminal state and returns true for any outcome, false only on
	 * error; a null report also returns true.
	 */
	public static boolean waitForJob(String jobID, Configuration conf,
			Job... passedJob) {
		if (jobID == null || jobID.isEmpty()) {

			return true;
		}
		if (jobID.contains("local")) {
			try {
				passedJob[0].waitForCompletion(false);
				return true;

			} catch (IOException | ClassNotFoundException
					| InterruptedException e1) {
				LOG.error("Job wait for success error", e1);
				return false;
			}
		}

		YarnClient clientYarn = YarnClient.createYarnClient();

		try {
			clientYarn.init(conf);
			clientYarn.start();
			int slept = 0;
			String[] split = jobID.split("_");
			ApplicationId appID = ApplicationId.newInstance(
					Long.parseLong(split[1]), Integer.parseInt(split[2]));
			ApplicationReport appReport = clientYarn.getApplicationReport(appID);
			if (appReport == null) {
				return true;
			}
			while (!appReport.getYarnApplicationState().equals(
					YarnApplicationState.FAILED)
					&& !appReport.getYarnApplicationState().equals(
							YarnApplicationState.FINISHED)
					&& !appReport.getYarnApplicationState().equals(
							YarnApplicationState.KILLED)) {

				Thread.sleep(1000);

				// After 30 one-second sleeps, about 30 seconds, progress is logged and the counter
				// resets.
				if (++slept == 30) {
					slept = 0;
					LOG.info("Application progress " + appReport.getProgress());
				}

				appReport = clientYarn.getApplicationReport(appID);
			}
			LOG.info("Application complete progress " + appReport.getProgress());

			return true;
		} catch (Exception e1) {
			LOG.error("Post distribute delete error", e1);
			return false;
		}

		finally {
			clientYarn.stop();
		}

	}

	/**
	 * Like waitForJob, but the result reflects success: locally waitForCompletion(true) also
	 * prints progress, and on YARN only final status SUCCEEDED returns true.
	 */
	public static boolean waitForJobSucess(String jobID, Configuration conf,
			Job... passedJob) {
		if (jobID == null || jobID.isEmpty()) {

			return true;
		}
		if (jobID.contains("local")) {
			try {
				passedJob[0].waitForCompletion(true);
				return passedJob[0].isSuccessful();

			} catch (IOException | ClassNotFoundException
					| InterruptedException e) {
				LOG.error("Job wait for success error", e);
				return false;
			}
		}

		YarnClient yarnClient = YarnClient.createYarnClient();

		try {
			yarnClient.init(conf);
			yarnClient.start();
			int slept = 0;
			String[] split = jobID.split("_");
			ApplicationId applicationID = ApplicationId.newInstance(
					Long.parseLong(split[1]), Integer.parseInt(split[2]));
			ApplicationReport applicationReport = yarnClient
					.getApplicationReport(applicationID);
			if (applicationReport == null) {
				return true;
			}
			while (!applicationReport.getYarnApplicationState().equals(
					YarnApplicationState.FAILED)
					&& !applicationReport.getYarnApplicationState().equals(
							YarnApplicationState.FINISHED)
					&& !applicationReport.getYarnApplicationState().equals(
							YarnApplicationState.KILLED)) {

				Thread.sleep(1000);

				if (++slept == 30) {
					slept = 0;
					LOG.info("Application progress "
							+ applicationReport.getProgress());
				}

				applicationReport = yarnClient
						.getApplicationReport(applicationID);

			}
			LOG.info("Application complete progress "
					+ applicationReport.getProgress());

			if (applicationReport
					.getFinalApplicationStatus().equals(
							FinalApplicationStatus.SUCCEEDED)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e1) {
			LOG.error("Job wait for success error", e1);
			return false;
		}

		finally {
			yarnClient.stop();
		}

	}
}
