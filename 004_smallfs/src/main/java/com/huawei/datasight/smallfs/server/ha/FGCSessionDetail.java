/*
 * Plain holder for a job's id, name and start time as strings.
 */
package com.huawei.datasight.smallfs.server.ha;

public class FGCSessionDetail {
	public String jobId; 
	public String jobName;
	public String jobStartTime;
}
