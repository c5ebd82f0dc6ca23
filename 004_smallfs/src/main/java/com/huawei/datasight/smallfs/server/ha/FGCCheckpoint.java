/*
 * A Runnable checkpointer that can also apply edit logs on demand for a given extension and set of
 * filters.
 */
package com.huawei.datasight.smallfs.server.ha;

public interface FGCCheckpoint extends Runnable {

	void doCheckpointing(String extension,FGCExtensionFilter... filters)

	throws FGCCheckpointException;
}
