/*
 * Callbacks from a controller to its owner: state transitions with an info map, which may fail,
 * and a signal to become active.
 */
package com.huawei.datasight.smallfs.server.ha;

import com.huawei.datasight.smallfs.SmallFSException;

import java.io.IOException;
import java.util.Map;

public interface FGCControllerListener {

	void stateChange(FGCServiceState previousState, FGCServiceState currentState,
			Map<String,Object> info) throws IOException,
			SmallFSException;

	void becomeActive();

}
