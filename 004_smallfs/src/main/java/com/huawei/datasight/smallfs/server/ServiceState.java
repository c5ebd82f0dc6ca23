/*
 * Lifecycle values that a Service records through setServiceState.
 */
package com.huawei.datasight.smallfs.server;

public enum ServiceState {
	INITIAL, STARTING, RUNNING, SUCCESS, FAILED,WAITING,SLEEPING;
}
