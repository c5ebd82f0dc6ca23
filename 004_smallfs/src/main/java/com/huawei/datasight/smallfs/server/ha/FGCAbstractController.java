/*
 * Base for HA controllers. It keeps the configuration and listener passed at construction, leaves
 * stale-session lookup and the active node to subclasses, and derives activity from the state each
 * subclass reports.
 */
package com.huawei.datasight.smallfs.server.ha;

import java.util.List;

import org.apache.hadoop.conf.Configuration;

public abstract class FGCAbstractController implements FGCController {

	private FGCControllerListener fgcControllerListener;

	private Configuration conf;

	public FGCAbstractController(Configuration conf,
			FGCControllerListener fgcControllerListener) {
		this.conf = conf;
		this.fgcControllerListener = fgcControllerListener;
	}

	public FGCControllerListener getFgcControllerListener() {
		return fgcControllerListener;
	}

	public Configuration getConf() {
		return conf;
	}

	public abstract List<FGCSessionDetail> getStaleSessionIDs()
			throws FGCControllerException;

	public abstract FGCNode getActiveNode();

	@Override
	public final boolean isActive() {
		return (getControllerState() == FGCServiceState.ACTIVE|| getControllerState() == FGCServiceState.PASSIVE_ACTIVE);
	}

}
