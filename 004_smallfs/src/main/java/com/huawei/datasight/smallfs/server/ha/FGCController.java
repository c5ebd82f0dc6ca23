/*
 * Controller contract: it receives job events, runs as a thread, reports its state and can be
 * closed.
 */
package com.huawei.datasight.smallfs.server.ha;

public interface FGCController extends FGCJobEventListener, Runnable {

	void close();

	FGCServiceState getControllerState();

	boolean isActive();

}
