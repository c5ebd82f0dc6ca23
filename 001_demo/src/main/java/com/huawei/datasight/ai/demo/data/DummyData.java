/*
 * Reads two JSON resources, uQueryDummyData.json and uQueryJunctionDetailData.json, into static
 * strings once during class initialization, and returns them unchanged from the getters.
 */
package com.huawei.datasight.ai.demo.data;

import com.huawei.datasight.ai.demo.conf.AppConf;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyData {

	/**
	 * The logger is registered under the AppConf category, so these messages appear under that
	 * name.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(AppConf.class);
	private static String uqueryJson = "";
	private static String junctionDetailJson = "";

	static {
		init();
	}

	private static void init() {
		// The resource URL's path is opened as a plain file, so the resource must exist as a file
		// on disk; getResource returning null would throw before the read.
		String filePath = DummyData.class.getResource("/uQueryDummyData.json")
				.getPath();
		try {
			uqueryJson = FileUtils.readFileToString(new File(filePath), "UTF-8");
		} catch (IOException e) {
			LOG.error("Failed to read {} file ", filePath, e);
			// Throwing from static initialization leaves the class unusable for the rest of the
			// JVM's life.
			throw new RuntimeException("uQueryDummyData.json file is not found in classpath.");
		}
		
		filePath = DummyData.class.getResource("/uQueryJunctionDetailData.json")
				.getPath();
		try {
			junctionDetailJson = FileUtils.readFileToString(new File(filePath), "UTF-8");
		} catch (IOException e) {
			LOG.error("Failed to read {} file ", filePath, e);
			throw new RuntimeException("uQueryDummyData.json file is not found in classpath.");
		}

	}

	public static String getUQueryData() {
		return uqueryJson;
	}
	
	public static String getAllCars() {
		return junctionDetailJson;
	}

	public static void main(final String[] args) {
		System.out.println(getAllCars());
		
	}

}
