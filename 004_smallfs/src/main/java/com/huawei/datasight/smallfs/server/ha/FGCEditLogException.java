/*
 * Checked exception declared by FGCEditLog.markEditlog.
 */
package com.huawei.datasight.smallfs.server.ha;

public class FGCEditLogException extends Exception {

	private static final long serialVersionUID = -1056479385888764879L;
	public FGCEditLogException(String message,Throwable t){
	 super(message,t);
	}
	
	public FGCEditLogException(String message){
		 super(message);
		}
}
