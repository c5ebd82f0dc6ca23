package com.huawei.datasight.smallfs.server;

import com.huawei.datasight.smallfs.SmallFSException;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resumes, after a failover, the job the former active server left running. The job name picks
 * the service; the service then redoes its post processing for the job id.
 */
public class FGCFailoverJobExecutor {

	private static final Log LOG = LogFactory.getLog(FGCFailoverJobExecutor.class);

	/**
	 * info carries "JOB_ID", "JOB_NAME" and "JOB_START_TIME" of the interrupted job.
	 */
	public void resume(Map<String, Object> info) throws SmallFSException {
		String jobName = (String) info.get("JOB_NAME");
		String jobID = (String) info.get("JOB_ID");
		String serviceType;
		if (ServiceTypesConstants.MERGE_DESC.equals(jobName)) {
			serviceType = ServiceTypesConstants.MERGE;
		} else if (ServiceTypesConstants.DELETE_DESC.equals(jobName)) {
			serviceType = ServiceTypesConstants.DELETE;
		} else {
			throw new SmallFSException("No service can resume job " + jobID + " named " + jobName);
		}
		Service service;
		try {
			service = ServiceFactory.getService(serviceType);
		} catch (IOException e) {
			throw new SmallFSException(e);
		}
		LOG.info("Resume " + serviceType + " job " + jobID);
		service.resume(jobID, info);
	}
}
