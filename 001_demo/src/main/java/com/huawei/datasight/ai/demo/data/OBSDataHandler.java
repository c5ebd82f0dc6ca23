package com.huawei.datasight.ai.demo.data;

import com.huawei.datasight.ai.demo.conf.AppConf;
import com.huawei.datasight.ai.demo.model.Junction;
import com.huawei.datasight.ai.demo.model.Location;
import com.huawei.datasight.ai.demo.model.StatDailyData;
import com.huawei.datasight.ai.demo.model.StatDailyDataHolder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the daily files. Each kind of data has its folder (car.movemement.path, traffic.stat.path,
 * traffic.stat.time.interval.path), holding one file per day named yyyyMMdd.txt; yesterday's file
 * is read. Monitor ids are turned into locations through LocationStore. A missing file, an invalid
 * line or an unknown monitor id is logged and skipped, so the getters never return null.
 */
public class OBSDataHandler {
	private static final Logger LOG = LoggerFactory
			.getLogger(OBSDataHandler.class);

	private AppConf appConf = AppConf.instance();

	private int highTrafficHigh = appConf.getInt("high.traffic.high");
	private int highTrafficMedium = appConf.getInt("high.traffic.medium");

	/**
	 * Yesterday as yyyyMMdd: the cache key of the managers and the name of the daily files.
	 */
	public String getYesterday() {
		return new SimpleDateFormat("yyyyMMdd").format(yesterday());
	}

	/**
	 * Yesterday as yyyy-MM-dd, for display.
	 */
	public String getYesterdayDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(yesterday());
	}

	private Date yesterday() {
		final Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -1);
		return calendar.getTime();
	}

	/**
	 * Lines "srcMonitId,destMonitId,count", busiest route first.
	 */
	public List<Junction> getCarMovementData() {
		final List<Junction> junctions = new ArrayList<Junction>();
		for (final String[] fields : readYesterday(AppConf.CAR_MOVEMENT_PATH, 3)) {
			final Location src = getLocation(fields[0]);
			final Location dest = getLocation(fields[1]);
			final Integer count = parse(fields[2]);
			if (src == null || dest == null || count == null) {
				continue;
			}
			junctions.add(new Junction(src.getName() + " - " + dest.getName(), count,
					src, dest, AbstractRealTimeDataHandler.getLevel(count, highTrafficHigh, highTrafficMedium)));
		}
		Collections.sort(junctions);
		return junctions;
	}

	/**
	 * Lines "monitId,count", busiest junction first.
	 */
	public List<Junction> getTrafficStatData() {
		final List<Junction> junctions = new ArrayList<Junction>();
		for (final String[] fields : readYesterday(AppConf.TRAFFIC_STAT_PATH, 2)) {
			final Location location = getLocation(fields[0]);
			final Integer count = parse(fields[1]);
			if (location == null || count == null) {
				continue;
			}
			junctions.add(new Junction(location.getName(), count, location,
					AbstractRealTimeDataHandler.getLevel(count, highTrafficHigh, highTrafficMedium)));
		}
		Collections.sort(junctions);
		return junctions;
	}

	/**
	 * Lines "monitId,c1,...,c24": the counts of the hours "01:00" to "24:00" of one junction.
	 */
	public StatDailyDataHolder getTrafficStatMonitIdData() {
		final StatDailyDataHolder holder = new StatDailyDataHolder();
		final String[] times = new String[24];
		for (int i = 1; i <= 24; i++) {
			times[i - 1] = (i < 10 ? "0" : "") + i + ":00";
		}
		lines: for (final String[] fields : readYesterday(
				AppConf.TRAFFIC_STAT_DAILY_INTERVAL_PATH, 25)) {
			final Location location = getLocation(fields[0]);
			if (location == null) {
				continue;
			}
			final int[] values = new int[24];
			for (int i = 0; i < 24; i++) {
				final Integer value = parse(fields[i + 1]);
				if (value == null) {
					continue lines;
				}
				values[i] = value;
			}
			holder.put(fields[0], new StatDailyData(location, times, values));
		}
		return holder;
	}

	/**
	 * The lines of yesterday's file in the folder named by pathKey that have fieldCount fields.
	 */
	private List<String[]> readYesterday(final String pathKey, final int fieldCount) {
		final List<String[]> result = new ArrayList<String[]>();
		final File file = new File(appConf.get(pathKey), getYesterday() + ".txt");
		if (!file.isFile()) {
			LOG.warn("There is no file {} for {}", file.getAbsolutePath(), pathKey);
			return result;
		}
		final List<String> lines;
		try {
			lines = FileUtils.readLines(file, "UTF-8");
		} catch (final IOException e) {
			LOG.error("Failed to read {}", file.getAbsolutePath(), e);
			return result;
		}
		for (final String line : lines) {
			if (line.trim().length() == 0) {
				continue;
			}
			final String[] fields = line.trim().split(",");
			if (fields.length != fieldCount) {
				LOG.warn("record {} is not valid. skipping it", line);
				continue;
			}
			for (int i = 0; i < fields.length; i++) {
				fields[i] = fields[i].trim();
			}
			result.add(fields);
		}
		return result;
	}

	private Location getLocation(final String monitId) {
		final Location location = LocationStore.getLocation(monitId);
		if (location == null) {
			LOG.warn("There is no monitor id to location mapping for monitor id {}. skipping the record", monitId);
		}
		return location;
	}

	private Integer parse(final String count) {
		try {
			return Integer.parseInt(count);
		} catch (final NumberFormatException e) {
			LOG.warn("Count {} can not be parsed to int. skipping the record", count);
			return null;
		}
	}
}
