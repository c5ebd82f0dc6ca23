/*
 * Keeps a static registry of services keyed by a type string. initialize builds the merge, delete
 * and cleanup services over one configuration, file system and namespace and registers each.
 * getService then looks one up by type.
 */
package com.huawei.datasight.smallfs.server;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DistributedFileSystem;

public final class ServiceFactory {
	private ServiceFactory() {

	}

	private static Map<String, Service> services = new HashMap<String, Service>();

	public static Service getService(String type) throws IOException {
		// An empty registry means initialize has not run, so this throws instead of returning
		// null. An unknown type in a filled registry still returns null.
		if (services.isEmpty()) {

			throw new IOException("Service factory not initialized");
		}
		return services.get(type);
	}

	public static void initialize(Configuration conf, DistributedFileSystem fs,
			FGCNameSpace namespace) throws IOException {

		FileMergedService fileMergedService = new FileMergedService(conf, fs,
				namespace);
		ServiceFactory.register(ServiceTypesConstants.MERGE, fileMergedService);

		FileDeletedService fileDeletedService = new FileDeletedService(conf, fs,
				namespace);
		ServiceFactory.register(ServiceTypesConstants.DELETE,
				fileDeletedService);

		CleanupService cleanupService = new CleanupService(conf, fs, namespace);
		ServiceFactory.register(ServiceTypesConstants.CLEANUP, cleanupService);
	}

	public static void register(String serviceType, Service service) {
		// The first service registered for a type is kept and later ones are ignored. A second
		// initialize therefore leaves the original instances in place unless reset clears the map
		// first.
		if (services.get(serviceType) == null) {
			services.put(serviceType, service);

		}
	}

	@VisibleForTesting
	public static void reset() {
		services.clear();
	}

}
