/*
 * Builds and owns two Quartz jobs. The first runs the delete and then the merge service, by
 * default at the top of every hour. The second runs the cleanup and then the delete service, by
 * default daily at 23:00. Both jobs carry the same fair lock, so their service runs never overlap,
 * and they share one delete service object. On each fire, ServiceRunJob runs its services in array
 * order on a separate thread. Every attempt requires an active controller, each service is retried
 * up to the configured count, and the run stops at the first service that fails. The executor also
 * listens to the scheduler and forwards each fire's start and finish to the job event listener.
 */
package com.huawei.datasight.smallfs.server;

import com.huawei.datasight.smallfs.SmallFSException;
import com.huawei.datasight.smallfs.conf.SmallFSConfigKeys;
import com.huawei.datasight.smallfs.server.ha.FGCAbstractController;
import com.huawei.datasight.smallfs.server.ha.FGCController;
import com.huawei.datasight.smallfs.server.ha.FGCJobEventListener;
import com.huawei.datasight.smallfs.server.ha.FGCServiceState;
import com.huawei.datasight.smallfs.server.ha.FGCSessionDetail;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.StopWatch;
import org.apache.hadoop.util.ThreadUtil;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.UnableToInterruptJobException;

/**
 * To configure and start the scheduler.
 *
 */
public final class FGCScheduleJobExecutor extends FGCJobExecutor implements
        JobListener {

    public static final Log LOG = LogFactory
            .getLog(FGCScheduleJobExecutor.class);

    /**
     * Keys under which the constructor stores entries in each job's JobDataMap and ServiceRunJob
     * reads them back; both jobs use the same keys.
     */
    private static final String SERVICE_CONF = "configure";

    private static final String SERVICE_OBJECT_KEY = "service";

    private static final String SCHEDULE_GROUP = "SmallFS";

    private static final String LOOP_TIME = "loop";

    private static final String SLEEP_TIME = "sleep";

    private static final String JOB_LOCK = "lock";

    private static final String FGC_CONTROLLER = "fgccontroller";

    /**
     * Singleton instance; ServiceRunJob's listener reads it to find the job event listener, so it
     * must be set before any job fires.
     */
    private static FGCScheduleJobExecutor fgcJobControl = null;

    private JobScheduler jobScheduler = JobScheduler.getInstance();

    private FGCScheduleJobExecutor(Configuration conf,
            FGCAbstractController fgcController) throws SchedulerException,
            IOException {
        // The listener is registered before any job is added, so every fire of these jobs reaches
        // jobToBeExecuted and the finish callbacks.
        this.jobScheduler.setJobListener(this);
        // One fair lock is shared by both jobs: if the cleanup job fires while merge and delete is
        // still running, it waits for the lock and acquires it in arrival order.
        ReentrantLock rLock = new ReentrantLock(true);
        long sleepTime = SmallFSConfigKeys.SMALLFS_SERVICE_RETRY_SLEEP_TIMEINMILLIS_DEFAULT;
        // A non-numeric setting is logged and the default sleep time is kept.
        try {

            sleepTime = conf.getLong("smallfs.service.sleep.timeinmillis",
                    SmallFSConfigKeys.SMALLFS_SERVICE_RETRY_SLEEP_TIMEINMILLIS_DEFAULT);
        } catch (java.lang.NumberFormatException nfe) {
            LOG.error("Error getting the sleep time, "
                    + SmallFSConfigKeys.SMALLFS_SERVICE_SLEEP_TIMEINMILLIS + " resetting to default");
        }

        Service fileMergedService = ServiceFactory.getService(ServiceTypesConstants.MERGE);
        Service fileDeletedService = ServiceFactory.getService(ServiceTypesConstants.DELETE);
        Service cleanupService = ServiceFactory.getService(ServiceTypesConstants.CLEANUP);

        fileMergedService.setController(fgcController);

        fileDeletedService.setController(fgcController);

        /* Schedule job for service Merge and Delete */
        Service[] mergeAndDelete =
                new Service[] { fileDeletedService, fileMergedService };

        JobDataMap jobMapMergeAndDelete = new JobDataMap();
        jobMapMergeAndDelete.put(SERVICE_OBJECT_KEY, mergeAndDelete);
        jobMapMergeAndDelete.put(SERVICE_CONF, conf);
        // The run counter starts at 1 and grows by one after each run in which every service
        // succeeded; the job's persisted data keeps it between fires.
        jobMapMergeAndDelete.put(LOOP_TIME, 1);
        jobMapMergeAndDelete.put(SLEEP_TIME, sleepTime);
        jobMapMergeAndDelete.put(JOB_LOCK, rLock);
        jobMapMergeAndDelete.put(FGC_CONTROLLER, fgcController);

        JobDetail jobMergeAndDelete =
                JobBuilder.newJob(ServiceRunJob.class)
                        .withIdentity("MergeAndDeleteJob", SCHEDULE_GROUP)
                        .setJobData(jobMapMergeAndDelete).build();
        // Default cron fires at second 0, minute 0, of every hour from 0 to 23.
        jobScheduler.addScheduleJob(jobMergeAndDelete, createCronTriggerForJob(
                jobMergeAndDelete, conf,
                "smallfs.fgcservice.cron.expression",
                "0 0 0-23 * * ?"));

        /* Schedule job for CleanUp service */
        Service[] cleanUp =
                new Service[] { cleanupService, fileDeletedService };

        JobDataMap jobMapCleanUp = new JobDataMap();
        jobMapCleanUp.put(SERVICE_OBJECT_KEY, cleanUp);
        jobMapCleanUp.put(SERVICE_CONF, conf);
        jobMapCleanUp.put(LOOP_TIME, 1);
        jobMapCleanUp.put(SLEEP_TIME, sleepTime);
        jobMapCleanUp.put(JOB_LOCK, rLock);
        jobMapCleanUp.put(FGC_CONTROLLER, fgcController);

        JobDetail jobCleanUp =
                JobBuilder.newJob(ServiceRunJob.class).withIdentity("CleanUpJob",
                        SCHEDULE_GROUP).setJobData(jobMapCleanUp).build();

        // Default cron fires once a day at 23:00:00.
        jobScheduler.addScheduleJob(jobCleanUp, createCronTriggerForJob(jobCleanUp, conf,
                "smallfs.cleanup.cron.expression",
                "0 0 23 * * ?"));
    }

    /**
     * An invalid configured expression is logged and replaced by the default; the default is
     * expected to parse, otherwise the exception escapes. The trigger is named after the job, e.g.
     * "CleanUpJob_Trigger" in group SmallFS.
     */
    private CronTrigger createCronTriggerForJob(JobDetail job, Configuration conf, String key,
            String defaultVal) {
        CronScheduleBuilder cronScheduleBuilder = null;
        try {
            cronScheduleBuilder = CronScheduleBuilder.cronSchedule(conf.get(key,
                    defaultVal));
        } catch (Exception e) {
            LOG.error("Error configuration value " + key + " : " + e.toString()
                    + " ! Use the default cron expression: " + defaultVal);
            cronScheduleBuilder = CronScheduleBuilder.cronSchedule(defaultVal);
        }
        return TriggerBuilder.newTrigger()
                .withIdentity(job.getKey().getName() + "_Trigger",
                        SCHEDULE_GROUP).withSchedule(cronScheduleBuilder)
                .forJob(job).build();
    }

    /**
     * Lazily created under the class lock; conf and fgcController take effect only on the first
     * call and are ignored afterwards.
     */
    public static synchronized FGCScheduleJobExecutor getInstance(
            Configuration conf, FGCAbstractController fgcController)
            throws SchedulerException, IOException {
        if (fgcJobControl == null) {
            fgcJobControl = new FGCScheduleJobExecutor(conf, fgcController);
        }

        return fgcJobControl;
    }

    public void startFGCJob() throws SchedulerException {
        JobScheduler.getInstance().startScheduler();
        LOG.info("FGC Job scheduler start to schedule job at: " + new Date());
        JobScheduler.getInstance().schedulerStatus();
    }

    public void stopFGCJob() throws SchedulerException {
        JobScheduler.getInstance().shutdownScheduler();
        LOG.info("FGC Job has been shut down!");
    }

    /**
     * Passes the job name with group SmallFS; the names registered here are "MergeAndDeleteJob"
     * and "CleanUpJob".
     */
    public void triggerJob(String job) throws SchedulerException {
        JobScheduler.getInstance().triggerJob(job, SCHEDULE_GROUP);
    }

    /**
     * Quartz keeps a single JobDetail from running twice at once and saves its data map after each
     * run. Exclusion between the two jobs comes only from the shared lock.
     */
    @PersistJobDataAfterExecution
    @DisallowConcurrentExecution
    public static class ServiceRunJob implements InterruptableJob {
        private StopWatch sw;

        /**
         * Kept so interrupt can stop the thread that execute started.
         */
        private Thread serviceRunner;

        private void sleeping(long time) {
            // Always waits the full time, even when the thread is interrupted.
            ThreadUtil.sleepAtLeastIgnoreInterrupts(time);
        }

        @Override
        public void execute(final JobExecutionContext context)
                throws JobExecutionException {
            // The work runs on its own thread while the Quartz worker waits in join. If the worker
            // is interrupted, execute logs and returns, but the service thread keeps running.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runServiceJob(context);
                }
            });
            this.serviceRunner = thread;
            LOG.info("Submit service " + context.getFireInstanceId());
            thread.start();
            try {
                LOG.info("Wait for service " + context.getFireInstanceId());
                thread.join();
                LOG.info("Finish service " + context.getFireInstanceId());
            } catch (InterruptedException e) {
                LOG.error("Error executing ", e);
            }

        }

        private void runServiceJob(JobExecutionContext context) {

            final String fireInstanceId = context.getFireInstanceId();
            // Forwards each service's submitted and finished events tagged with this fire's id. It
            // reads the singleton's listener on every event, so a listener set later is still
            // used.
            ServiceJobListener sjl = new ServiceJobListener() {

                @Override
                public void jobSubmitted(FGCSessionDetail detail) {
                    FGCJobEventListener fgcJoblistener =
                            fgcJobControl.getJobEventListener();
                    if (null != fgcJoblistener) {
                        fgcJoblistener.fgcYarnJobIDSubmitted(fireInstanceId, detail);
                    }
                }

                @Override
                public void jobFinished(String yarnJobID) {
                    FGCJobEventListener fgcJoblistener =
                            fgcJobControl.getJobEventListener();
                    if (null != fgcJoblistener) {
                        fgcJoblistener.fgcYarnJobIDFinished(fireInstanceId, yarnJobID);
                    }
                }

            };

            JobDataMap map = context.getJobDetail().getJobDataMap();
            ReentrantLock rLock = (ReentrantLock) map.get(JOB_LOCK);
            // The lock is taken before the try so that finally always releases it, including on
            // the early return after a failed service.
            rLock.lock();
            try {

                LOG.info(context.getJobDetail().getKey().getName()
                        + "job execution start. " + map.getInt(LOOP_TIME)
                        + " running. ");
                // Get the configuration object
                Configuration conf =
                        (Configuration) context.getJobDetail().getJobDataMap()
                                .get(SERVICE_CONF);

                int retryCount = SmallFSConfigKeys.SMALLFS_SERVICE_RETRY_COUNT_DEFAULT;
                try {

                    retryCount =
                            conf.getInt("smallfs.service.retry.count",
                                    SmallFSConfigKeys.SMALLFS_SERVICE_RETRY_COUNT_DEFAULT);
                } catch (java.lang.NumberFormatException nfe) {
                    LOG.error("Error setting " + SmallFSConfigKeys.SMALLFS_SERVICE_RETRY_COUNT
                            + " resetting to default value");
                }
                // Negative counts are clamped before adding one, so the value becomes a number of
                // attempts: 2 retries give 3 attempts, and -5 gives 1.
                if (retryCount < 0) {
                    retryCount = 0;
                }
                retryCount = retryCount + 1;
                Service[] services =
                        (Service[]) map.get(SERVICE_OBJECT_KEY);
                long sleepTime = (long) map.get(SLEEP_TIME);

                FGCController fgcController =
                        (FGCController) map.get(FGC_CONTROLLER);

                sw = new StopWatch();

                // Each service is timed on its own, and a failure returns at once, skipping the
                // remaining services and the counter update.
                for (Service s : services) {
                    s.setServiceJobListener(sjl);
                    String className = s.getClass().getName();
                    LOG.info(className + " service start.");
                    sw.reset().start();
                    boolean isSuccessed = true;
                    isSuccessed =
                            runServiceWithRetry(conf, retryCount, sleepTime, s,
                                    className, isSuccessed, fgcController);

                    if (!isSuccessed) {
                        LOG.error(s.getClass().getName()
                                + " service end and fail, stop current job. "
                                + sw.now(TimeUnit.MILLISECONDS)
                                + " millseconds elapsed");
                        return;
                    }

                    LOG.info(s.getClass().getName()
                            + " service end and success. "
                            + sw.now(TimeUnit.MILLISECONDS)
                            + " millseconds elapsed");
                    // Reset after success so that a SUCCESS state left from this run cannot be
                    // mistaken for success on a later attempt that never calls run.
                    s.setServiceState(ServiceState.SLEEPING);

                }

                LOG.info(context.getJobDetail().getKey().getName()
                        + "job execution end. Next fire time is: "
                        + context.getNextFireTime());

                map.put(LOOP_TIME, map.getInt(LOOP_TIME) + 1);
            } finally {
                rLock.unlock();
            }

        }

        private boolean runServiceWithRetry(Configuration conf,
                int retryCount, long sleepTime, Service serviceToBeExecuted,
                String className, boolean isSuccessed,
                FGCController fgcController) {

            for (int i = 0; i < retryCount; i++) {
                try {
                    // Check controller status before running every services
                    if (null == fgcController
                            || fgcController.getControllerState() != FGCServiceState.ACTIVE) {
                        LOG.error("Controller is not active.");
                        throw new SmallFSException("Controller is not active.");
                    }
                    serviceToBeExecuted.run();
                } catch (Exception e) {
                    LOG.info(className + " running failed!", e);
                    if (i == retryCount - 1) {
                        isSuccessed = false;
                    }
                }

                if (serviceToBeExecuted.getServiceState() == ServiceState.SUCCESS) {
                    LOG.info(className + " running suceeded!");
                    break;
                }
                if (i < retryCount - 1) {
                    LOG.error("Try " + (i + 1) + "th times failed for "
                            + className + " executed, will try again "
                            + sleepTime + " milliseconds later.");
                }

                // Reached only when the attempt did not succeed, including the last one, so a
                // fully failed service also waits once more before returning.
                sleeping(sleepTime);
            }
            // A service that never reached SUCCESS failed, even if run returned normally.
            return isSuccessed
                    && serviceToBeExecuted.getServiceState() == ServiceState.SUCCESS;
        }

        @Override
        public void interrupt() throws UnableToInterruptJobException {
            // Stops the thread started by execute and clears the running-job record through
            // FGCServiceHelper.
            LOG.warn("Inturrupt the running service job thread");
            serviceRunner.stop();
            FGCServiceHelper.resetRunnningJob();
        }

    }

    @Override
    public String getName() {
        return FGCScheduleJobExecutor.class.getName();
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        // Each fire is reported as submitted by its fire instance id; nothing happens when no
        // event listener is set.
        if (null != getJobEventListener()) {
            getJobEventListener().fgcSchedulerJobIDSubmitted(context.getFireInstanceId());
        }
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
        if (null != getJobEventListener()) {
            getJobEventListener().fgcSchedulerJobIDFinsihed(context.getFireInstanceId());
        }
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context,
            JobExecutionException exception) {
        // The job exception is not examined, so failed and successful fires are both reported as
        // finished.
        if (null != getJobEventListener()) {
            getJobEventListener().fgcSchedulerJobIDFinsihed(context.getFireInstanceId());
        }

    }

    public JobScheduler getJobScheduler() {
        return jobScheduler;
    }
}
