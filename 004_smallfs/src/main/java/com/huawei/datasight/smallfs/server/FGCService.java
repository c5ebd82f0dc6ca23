/*
 * Starts the server process: it logs in to Hadoop and checks that the default file system is HDFS,
 * then runs the one-shot command named by the first argument ("format", "bootstrap" or "backup")
 * or brings up the long-running service. A normal start builds the namespace and publishes the
 * shared executors to FGCServiceCollection. It schedules the disk checker and submits the
 * consistency checker, the checkpoint task and the HA controller to the pool, then starts the RPC
 * server. The start-up thread then blocks on a latch until the controller listener reports
 * becomeActive; after that it checkpoints again, initializes ServiceFactory, starts the scheduled
 * job executor and registers a shutdown hook.
 */
package com.huawei.datasight.smallfs.server;

import com.huawei.datasight.smallfs.SmallFSException;
import com.huawei.datasight.smallfs.conf.SmallFSConfiguration;
import com.huawei.datasight.smallfs.protocol.ServerFGCProtocol;
import com.huawei.datasight.smallfs.security.HadoopLogin;
import com.huawei.datasight.smallfs.server.ha.FGCAbstractController;
import com.huawei.datasight.smallfs.server.ha.FGCCheckpoint;
import com.huawei.datasight.smallfs.server.ha.FGCCheckpointException;
import com.huawei.datasight.smallfs.server.ha.FGCCheckpointService;
import com.huawei.datasight.smallfs.server.ha.FGCControllerFactory;
import com.huawei.datasight.smallfs.server.ha.FGCControllerListener;
import com.huawei.datasight.smallfs.server.ha.FGCServiceState;
import com.huawei.datasight.smallfs.tools.FSHelper;
import com.huawei.datasight.smallfs.utils.ConfigUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.util.ExitUtil;
import org.apache.hadoop.util.ShutdownHookManager;
import org.apache.hadoop.util.StringUtils;
import org.quartz.SchedulerException;

public final class FGCService {

	private static final Log LOG = LogFactory.getLog(FGCService.class);

	public static final int FGC_SHUTDOWN_HOOK_PRIORITY = 100;

	/**
	 * Counted down once by the listener's becomeActive and awaited in checkIfActive, so start-up
	 * past the RPC server waits for this node to turn active; a CountDownLatch cannot be reset, so
	 * later countDown calls change nothing.
	 */
	private static CountDownLatch cdl = new CountDownLatch(1);

	private static FGCAbstractController fgcController;

	private static ServerFGCProtocol rpcServer;

	private static FGCNameSpace nameSpace;

	/**
	 * Published to FGCServiceCollection; start-up submits the consistency checker, the checkpoint
	 * task and the controller to it.
	 */
	private static ExecutorService service = Executors.newFixedThreadPool(5);

	/**
	 * Its single thread runs the disk checker at a fixed delay.
	 */
	private static ScheduledExecutorService schedService = Executors
			.newScheduledThreadPool(1);

	private static FGCCheckpoint checkpointInstance;

	static FGCConsistencyChecker consistencyChecker;

	static FGCDiskChecker diskChecker;

	static FGCScheduleJobExecutor fgcJobControl = null;

	static {
		// Runs once when the class loads, before either start-up method.
		SmallFSConfiguration.init();
	}

	private FGCService() {

	}

	static void createFGCService(String[] args) throws Exception {

		Configuration conf = new Configuration();

		createFGCService(args, conf);
	}

	static void createFGCService(String[] args, Configuration conf)
			throws Exception {

		StringUtils.startupShutdownMessage(FGCService.class, args, LOG);

		LOG.info("Hadoop login start.");

		HadoopLogin hadoopLogin = new HadoopLogin(conf);

		hadoopLogin.login();

		validateConfiguration(conf);
		FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.INFO, "FGCService",
				"FGCService start", Service.getUgi().getUserName(), null,
				FGCService.class.getSimpleName(), "init");
		// Guards against a second start in the same JVM, but the audit record above is still
		// written before returning.
		if (null != fgcController) {
			return;
		}

		// validateConfiguration has already thrown unless FileSystem.get(conf) is a
		// DistributedFileSystem.
		DistributedFileSystem fs = (DistributedFileSystem) FileSystem
				.get(conf);
		// "format" runs before the namespace exists and returns; on failure a console message is
		// printed and the exception rethrown, so main exits with status 1.
		if (args.length > 0) {
			try {
				if ("format".equalsIgnoreCase(args[0])) {
					System.out.println("Operation initiate format");
					FGCFormatter.formatIndexFolder(conf);
					System.out.println("Operation complete format");
					return;
				}
			} catch (Exception e) {
				System.out.println("Operation Failed, please check logs");
				throw e;
			}
		}

		nameSpace = new FGCNameSpace(conf, fs);

		// "bootstrap" imports and "backup" exports metadata through the namespace, then return
		// without starting anything; any other first argument falls through to a normal start.
		if (args.length > 0) {
			try {
				if ("bootstrap".equalsIgnoreCase(args[0])) {
					System.out.println("Operation initiate bootstrap");
					nameSpace.importMeta();
					System.out.println("Operation complete bootstrap");
					return;
				} else if ("backup".equalsIgnoreCase(args[0])) {
					System.out.println("Operation initialte backup");
					nameSpace.exportMeta();
					System.out.println("Operation complete backup");
					return;
				}
			} catch (Exception e) {

				System.out.println("Operation Failed, please check logs");
				throw e;
			}
		}

		// Publishing these lets FGCServiceCollection.shutdown stop the executors from the listener
		// or a failed start.
		FGCServiceCollection.service = service;
		FGCServiceCollection.scheduledService = schedService;

		consistencyChecker = new FGCConsistencyChecker(conf);

		// An unformatted index folder ends start-up here without an exit status; main then returns
		// normally.
		if (!consistencyChecker.isFormattedIndexFolder()) {
			LOG.error("Service need to be formatted");
			return;
		}

		diskChecker = new FGCDiskChecker(conf);

		// Initial delay 0, so the first disk check runs at once, then every getInterval
		// milliseconds after each run ends.
		schedService.scheduleWithFixedDelay(diskChecker, 0,
				diskChecker.getInterval(), TimeUnit.MILLISECONDS);

		service.submit(consistencyChecker);

		checkpointInstance = FGCCheckpointService.getInstance(conf, nameSpace);

		// Synchronous checkpoint before the checkpoint task is submitted; any exception here
		// propagates to main, which terminates with status 1.
		checkpointInstance.doCheckpointing("active",
				FSHelper.getActiveEditlogFilter());

		service.submit(checkpointInstance);

		// Shared with FGCServiceHelper, which uses it for job IDs containing "local".
		FGCServiceHelper.client = new JobClient(conf);
		FGCControllerListener fgcControllerListener = getControllerListener(fs,
				conf);

		fgcController = FGCControllerFactory.createFGCController(conf,
				fgcControllerListener);

		// The factory may return null; at that point controller and rpcServer are not yet
		// published, so shutdown(false) stops only the executors.
		if (null == fgcController) {
			FGCServiceCollection.shutdown(false);
			return;
		}

		FGCServiceCollection.controller = fgcController;

		service.submit(fgcController);

		rpcServer = new FGCRPCServer(conf, nameSpace, fgcController);

		FGCServiceCollection.rpcServer = rpcServer;

		rpcServer.start();

		// A standby node blocks here until becomeActive; on interrupt start-up stops, with no job
		// executor or shutdown hook set up.
		if (!checkIfActive()) {
			return;
		}

		// Checked again after the wait, since the folder state may differ from the earlier check.
		if (!consistencyChecker.isFormattedIndexFolder()) {
			System.out.println("Service need to be formatted");
			FGCServiceCollection.shutdown(false);
			return;
		}
		checkpointInstance.doCheckpointing("active",
				FSHelper.getActiveEditlogFilter());
		ServiceFactory.initialize(conf, fs, nameSpace);

		fgcJobControl = FGCScheduleJobExecutor.getInstance(conf,
				fgcController);
		FGCServiceCollection.fGCScheduleJobExecutor = fgcJobControl;
		fgcJobControl.setJobEventListener(fgcController);
		fgcJobControl.startFGCJob();

		FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.INFO, "FGCService",
				"FGCService start", Service.getUgi().getUserName(), null,
				FGCService.class.getSimpleName(), "invoked");

		// Registered only on the active path; ShutdownHookManager runs hooks in order of priority.
		// Jobs stop first, then the controller and RPC server, and shutdownNow interrupts the pool
		// tasks last.
		ShutdownHookManager.get().addShutdownHook(new Thread() {
			@Override
			public void run() {
				FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.INFO, "FGCService",
						"FGCService shutdown", Service.getUgi().getUserName(),
						null, FGCService.class.getSimpleName(), "invoked");
				try {
					fgcJobControl.stopFGCJob();
					LOG.info("fgc job controller stoped");
				} catch (SchedulerException e) {
					LOG.warn("fgc job controller stop failed");
				}
				fgcController.close();
				LOG.info("fgc control stoped");
				rpcServer.stop();
				LOG.info("fgc rpc server stoped");
				service.shutdownNow();
				schedService.shutdownNow();
			}

		}, FGC_SHUTDOWN_HOOK_PRIORITY);
	}

	/**
	 * Any start-up exception is logged and turned into exit status 1 through ExitUtil.terminate.
	 */
	public static void main(String[] args) {

		try {
			createFGCService(args);

		} catch (Exception e) {

			LOG.error("Failed operation on FGCService.", e);

			ExitUtil.terminate(1, e);
		}
	}

	private static FGCControllerListener getControllerListener(
			final DistributedFileSystem fs, final Configuration conf) {

		// Bridges controller events to this class: becomeActive releases the start-up thread and
		// stateChange handles failover.
		return new FGCControllerListener() {

			@Override
			public void becomeActive() {
				cdl.countDown();
			}

			@Override
			public void stateChange(FGCServiceState oldState,
					FGCServiceState newState, Map<String, Object> info)
					throws IOException, SmallFSException {

				// Each move into ACTIVE checks the index folder and checkpoints the active edit
				// logs; either failure calls shutdown(true), which terminates with status 1.
				if (newState == FGCServiceState.ACTIVE) {
					if (!consistencyChecker.isFormattedIndexFolder()) {

						LOG.error("Find unformatted namespace, cannot continue");
						FGCServiceCollection.shutdown(true);
						return;
					}
					try {

						checkpointInstance.doCheckpointing("active",
								FSHelper.getActiveEditlogFilter());
					} catch (FGCCheckpointException e) {
						LOG.error("Checkpoint failed at fgc failover", e);
						FGCServiceCollection.shutdown(true);
					}
				}

				// Only a PASSIVE_ACTIVE to ACTIVE move resumes work; ServiceFactory is initialized
				// before resume gets the info map, whose "JOB_ID" entry is read here for log
				// messages.
				if (oldState == FGCServiceState.PASSIVE_ACTIVE
						&& newState == FGCServiceState.ACTIVE) {

					FGCFailoverJobExecutor failover = new FGCFailoverJobExecutor();
					String jobID = (String) info.get("JOB_ID");
					try {
						ServiceFactory.initialize(conf, fs,
								FGCService.nameSpace);
						failover.resume(info);
					} catch (IOException | SmallFSException e) {

						LOG.error("Unable to perform failover for jobID "
								+ jobID, e);
						throw e;
					} catch (Throwable e) {
						// The Throwable branch logs with a FATAL marker and rethrows; precise
						// rethrow lets it pass the throws clause because the checked types are
						// caught above.
						LOG.error("Unable to perform failover for jobID ##FATAL "
								+ jobID, e);
						throw e;
					}

				} else {
					LOG.info("Skipping failover");
				}

			}
		};

	}

	/**
	 * Returns true once the latch is released, false if the waiting thread is interrupted.
	 */
	private static boolean checkIfActive() {
		try {

			cdl.await();

		} catch (InterruptedException e) {
			LOG.error("Error in standby service");
			return false;
		}

		return true;

	}

	private static void validateConfiguration(Configuration conf)
			throws IOException, SmallFSException {

		// Fails before any service starts when the configured default file system is not HDFS;
		// server keys are then checked by ConfigUtil.
		if (!(FileSystem.get(conf) instanceof DistributedFileSystem)) {

			throw new SmallFSException(
					"Can't get the HDFS file system, please check Hadoop configurations.");
		}
		ConfigUtil cu = new ConfigUtil(conf, true);
		cu.validateServerConfigurations();

	}

	/**
	 * Stops only the two executors; the controller, RPC server and job scheduler are left as they
	 * are.
	 */
	public static void initateShutdown() {
		service.shutdownNow();
		schedService.shutdownNow();

	}

	public static void stopController() {

		// Null until the active path has started the job executor; interruptAll asks the running
		// Quartz jobs to stop without shutting down the scheduler.
		if (fgcJobControl != null) {
			try {
				fgcJobControl.getJobScheduler().interruptAll();
			} catch (SchedulerException e) {
				LOG.error("Error stopping controller ", e);
			}
		}
	}
}
