/*
 * Builds a static map from monitor id to Location when the class loads, using the classpath file
 * named by the coordinate.file setting. Each line "id,a,b" becomes a Location built from those
 * three fields, and lookups return null for ids that are not in the file.
 */
package com.huawei.datasight.ai.demo.data;

import com.huawei.datasight.ai.demo.conf.AppConf;
import com.huawei.datasight.ai.demo.model.Location;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationStore {

	private static final Logger LOG = LoggerFactory
			.getLogger(LocationStore.class);

	/**
	 * Filled only during static initialization; when an id appears on more than one line, the
	 * later line overwrites the earlier one.
	 */
	private static Map<String, Location> monitVsLocaton = new HashMap<String, Location>();
	static {
		init();
	}

	private static void init() {
		String filePath = LocationStore.class.getResource(
				"/" + AppConf.instance().get("coordinate.file")).getPath();
		List<String> readLines = new ArrayList<String>();
		try {
			// The single-argument readLines decodes the file with the platform default charset.
			readLines = FileUtils.readLines(new File(filePath));
		} catch (IOException e) {
			LOG.error("Failed to read {} file ", filePath, e);
			throw new RuntimeException(
					"monitLocation.txt file is not found in classpath.");
		}
		for (String line : readLines) {
			line = line.trim();
			final String[] split = line.split(",");
			// Lines with fewer than three fields, blank lines included, are skipped, and fields
			// after the third are ignored; only the whole line is trimmed, so spaces around
			// individual fields are kept.
			if (split.length < 3) {
				LOG.warn("Location {} is not in valid format, skipping it.", line);
				continue;
			}
			monitVsLocaton.put(split[0], new Location(split[0], split[1],
					split[2]));
		}
	}

	public static Location getLocation(final String monitId) {
		return monitVsLocaton.get(monitId);
	}

	public static Collection<Location> getAllLocation() {
		// Returns the map's live values view rather than a copy.
		return monitVsLocaton.values();
	}

	public static void main(final String[] args) {
		String monitId = "Gate0568";
		Location location = LocationStore.getLocation(monitId);
		System.out.println(location);
	}

}
