/*
 * Checked exception raised by controllers and caught by FGCControllerFactory when building the
 * ZooKeeper controller.
 */
package com.huawei.datasight.smallfs.server.ha;

public class FGCControllerException extends Exception {
	private static final long serialVersionUID = -7612423881777257739L;

	public FGCControllerException(String message, Throwable e) {
		super(message, e);
	}

	public FGCControllerException(String message) {
		super(message);
	}

}
