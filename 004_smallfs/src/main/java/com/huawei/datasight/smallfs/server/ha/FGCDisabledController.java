/*
 * Controller used when no ZooKeeper quorum is configured. It ignores every job event, has no stale
 * sessions and no active node, and always reports ACTIVE, so isActive is true. Running it
 * immediately tells the listener to become active.
 */
package com.huawei.datasight.smallfs.server.ha;

import java.util.List;

import org.apache.hadoop.conf.Configuration;

public class FGCDisabledController extends FGCAbstractController {

	public FGCDisabledController(Configuration conf,
			FGCControllerListener fgcControllerListener) {
		super(conf, fgcControllerListener);
	}

	@Override
	public void fgcSchedulerJobIDSubmitted(String fgcJobID) {

	}

	@Override
	public void fgcSchedulerJobIDFinsihed(String fgcJobID) {

	}

	@Override
	public void fgcYarnJobIDFinished(String fgcJobID, String yarnJobID) {

	}

	@Override
	public void fgcYarnJobIDSubmitted(String fgcJobID, FGCSessionDetail detail) {

	}

	@Override
	public void close() {

	}

	@Override
	public List<FGCSessionDetail> getStaleSessionIDs() {
		return null;
	}

	@Override
	public FGCNode getActiveNode() {
		return null;
	}

	@Override
	public void run() {
		this.getFgcControllerListener().becomeActive();
	}

	@Override
	public FGCServiceState getControllerState() {
		return FGCServiceState.ACTIVE;
	}

}
