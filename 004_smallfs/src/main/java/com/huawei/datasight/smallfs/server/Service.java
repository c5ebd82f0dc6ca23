/*
 * Abstract base for server jobs. It holds a service state, a run-app flag, an HA controller and a
 * job listener, which subclasses read through the accessors. Subclasses supply run; resume does
 * nothing unless overridden.
 */
package com.huawei.datasight.smallfs.server;

import com.huawei.datasight.smallfs.SmallFSException;
import com.huawei.datasight.smallfs.server.ha.FGCAbstractController;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.security.UserGroupInformation;

public abstract class Service {
	private ServiceState state;
	private boolean isRunApp;
	protected FGCAbstractController fgcController;
	private ServiceJobListener serviceJobListener;

	public ServiceState getServiceState() {
		return state;
	}

	public void setServiceState(ServiceState state) {
		this.state = state;
	}

	public abstract void run() throws SmallFSException;

	public boolean isRunApp() {
		return isRunApp;
	}

	protected void setRunApp(boolean isRunApp) {
		this.isRunApp = isRunApp;
	}

	public ServiceJobListener getServiceJobListener() {
		return serviceJobListener;
	}

	public void setServiceJobListener(ServiceJobListener serviceJobListener) {
		this.serviceJobListener = serviceJobListener;
	}

	/**
	 * Returns the current Hadoop user, or null when looking that user up throws an IOException, so
	 * callers must handle null.
	 */
	static UserGroupInformation getUgi() {
		try {
			return UserGroupInformation.getCurrentUser();
		} catch (IOException e) {
			return null;
		}
	}

	public void resume(String jobID, Map<String, Object> info)
			throws SmallFSException {

	}

	public void setController(FGCAbstractController controller) {
		this.fgcController = controller;
	}
}
