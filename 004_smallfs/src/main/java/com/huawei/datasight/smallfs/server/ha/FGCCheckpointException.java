/*
 * Checked exception that FGCCheckpointImpl throws to wrap the IOException raised while reading,
 * writing or purging edit logs.
 */
package com.huawei.datasight.smallfs.server.ha;

public class FGCCheckpointException extends Exception {
	private static final long serialVersionUID = -3020666832376666784L;

	public FGCCheckpointException(String message) {
		super(message);
	}

	public FGCCheckpointException(String message, Throwable t) {
		super(message,t);
	}
}
