package com.huawei.datasight.smallfs.protocol;

import org.apache.hadoop.ipc.StandbyException;

/**
 * 
 * Server-side view of {@link ClientFGCProtocol}, adding availability
 * checks and lifecycle control.
 */
public interface ServerFGCProtocol extends ClientFGCProtocol {
	
	  /**
	   * Server translator calls this before status, list and delete requests, ignoring the result.
	   */
	  public boolean canServe()throws StandbyException;
	  
	  public void start();
	  
	  public void stop();
}
