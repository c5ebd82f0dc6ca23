/*
 * Type keys that ServiceFactory uses to register and look up the merge, delete and cleanup
 * services, plus labels describing the merge, delete and delete-after-merge jobs.
 */
package com.huawei.datasight.smallfs.server;

public final class ServiceTypesConstants {

	public static final String MERGE = "MERGE";
	public static final String MERGE_DESC = "FGCService(File Merge Application)";
	public static final String DELETE = "DELETE";
	public static final String DELETE_DESC = "FGCService(File Delete Application)";
	public static final String MERGE_DELETE_DESC = "FGCService(File distributed delete after merged for File Merge Application)";
	public static final String CLEANUP = "CLEANUP";

	private ServiceTypesConstants() {

	}
}
