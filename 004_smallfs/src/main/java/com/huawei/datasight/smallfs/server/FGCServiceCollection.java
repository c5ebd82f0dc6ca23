/*
 * Holds static references to the running components, filled in by FGCService during start-up, so
 * any code in the package can stop the service. shutdown closes the controller, stops the RPC
 * server, interrupts both executors and stops the scheduled jobs, skipping any that are still
 * null.
 */
package com.huawei.datasight.smallfs.server;

import com.huawei.datasight.smallfs.protocol.ServerFGCProtocol;
import com.huawei.datasight.smallfs.server.ha.FGCAbstractController;

import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.util.ExitUtil;
import org.quartz.SchedulerException;

public class FGCServiceCollection {

	private static final Log LOG = LogFactory.getLog(FGCServiceCollection.class);

	static ExecutorService service;

	/**
	 * Only shutdownNow is called on it, so the scheduled pool is held as a plain ExecutorService.
	 */
	static ExecutorService scheduledService;

	static FGCAbstractController controller;

	static ServerFGCProtocol rpcServer;

	static FGCScheduleJobExecutor fGCScheduleJobExecutor;

	public static void shutdown(boolean exit) {
		LOG.info("Initiate SHUTDOWN");
		if (controller != null) {
			controller.close();
		}
		if (rpcServer != null) {
			rpcServer.stop();
		}
		if (service != null) {
			service.shutdownNow();
		}
		if (scheduledService != null) {
			scheduledService.shutdownNow();
		}
		if (fGCScheduleJobExecutor != null) {
			try {
				fGCScheduleJobExecutor.stopFGCJob();
			} catch (SchedulerException e) {
				LOG.error("Error shutting down the scheduler", e);
			}
		}

		// With exit false the caller continues; true calls ExitUtil.terminate(1), which ends the
		// JVM or throws ExitException when exits are disabled.
		if (exit) {
			ExitUtil.terminate(1);
		}
	}

}
