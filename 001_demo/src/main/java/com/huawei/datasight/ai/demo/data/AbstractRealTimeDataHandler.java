/*
 * Base for the real-time feeds: subclasses return raw text batches from fetchHighTrafficData and
 * fetchFakeCarData, and the synchronized public methods here parse those batches into HighTraffic
 * and FakeCarData. Each raw string may hold several newline-separated CSV lines, and monitor ids
 * in them are resolved to locations through LocationStore. Traffic thresholds are read from
 * app.conf when the object is built, while highTrafficMaxRecord and batchNumber must be set by the
 * subclass constructor. For fake cars, an empty parse falls back to the last non-empty result.
 */
package com.huawei.datasight.ai.demo.data;

import com.huawei.datasight.ai.demo.conf.AppConf;
import com.huawei.datasight.ai.demo.model.Car;
import com.huawei.datasight.ai.demo.model.FakeCar;
import com.huawei.datasight.ai.demo.model.FakeCarData;
import com.huawei.datasight.ai.demo.model.HighTraffic;
import com.huawei.datasight.ai.demo.model.Junction;
import com.huawei.datasight.ai.demo.model.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRealTimeDataHandler implements RealTimeDataHandler {
	private static final Logger LOG = LoggerFactory
			.getLogger(AbstractRealTimeDataHandler.class);

	/**
	 * Field initializers run before the subclass constructor body, so appConf and the thresholds
	 * are ready when subclasses read their own settings; a missing high.traffic key throws here.
	 */
	protected AppConf appConf = AppConf.instance();

	protected int highTrafficHigh = appConf.getInt("high.traffic.high");
	protected int highTrafficMedium = appConf.getInt("high.traffic.medium");
	/**
	 * Stays 0 until a subclass assigns it; at 0 the size check below fires after the first
	 * junction is added, so at most one junction is returned.
	 */
	protected int highTrafficMaxRecord;

	/**
	 * Begins as an empty list, so an empty first read returns empty data instead of null.
	 */
	protected FakeCarData lastFakeCarData = new FakeCarData(new ArrayList<FakeCar>());
	
	protected int batchNumber;

	@Override
	public synchronized HighTraffic getHighTrafficJunctions() {
		final long start = System.currentTimeMillis();
		final List<String> records = fetchHighTrafficData();
		final List<Junction> junctions = processHighTrafficRecords(records);
		// The result is ordered by Junction's natural ordering before it is wrapped.
		Collections.sort(junctions);
		final HighTraffic highTraffic = new HighTraffic(junctions);
		System.out.println("Number of high traffic records="+highTraffic.size());
		final long end = System.currentTimeMillis();
		LOG.info("Time taken for getHighTrafficJunctions {} ms", end-start);
		return highTraffic;
	}

	@Override
	public synchronized FakeCarData getFakeCarData() {
		final long start = System.currentTimeMillis();
		final List<String> records = fetchFakeCarData();
		System.out.println("Processing fake car "+records.size()+" records.");
		FakeCarData fakeCarData = processFakeCarRecords(records);
		System.out.println("Number of fakecar records="+fakeCarData.getFakeCars().size()+
				                                 "Number of fake cars="+fakeCarData.getTotalNumberOfCars());
		// A batch that holds only a total-count line also leaves the fake car list empty, so it is
		// replaced here by the previous data with its time refreshed.
		if (fakeCarData.getFakeCars().isEmpty()) {
			fakeCarData = lastFakeCarData;
			fakeCarData.updateTime();
		}
		else {
			// The object is stored, not copied, so a later fallback calls updateTime on the same
			// instance that earlier callers received.
			lastFakeCarData = fakeCarData;
		}
			
		final long end = System.currentTimeMillis();
		LOG.info("Time taken for in getFakeCarData {} ms",end-start);
		return fakeCarData;
	}

	
	abstract List<String> fetchHighTrafficData();

	abstract List<String> fetchFakeCarData();

	
	/**
	 * Each line is expected to be "monitorId,throughput". For example, "Gate1,120" with high=100
	 * becomes a "high" junction named after Gate1's location; a line with a bad field count, an
	 * unknown monitor id, a repeated location name or a non-numeric throughput is logged and
	 * skipped.
	 */
	protected List<Junction> processHighTrafficRecords(final List<String> records) {
		final List<Junction> junctions = new ArrayList<Junction>();
		final List<String> junction_data = new ArrayList<String>();
		for (final String data : records) {
			// An empty string splits into one empty line, which fails the field count check below
			// and is skipped.
			final String[] recordDatas = data.split("\\n");
			if (recordDatas == null || recordDatas.length == 0)
				continue; 
			for (int i = 0; i < recordDatas.length; i++) {
				final String oneRecordData = recordDatas[i];

				final String[] fields = oneRecordData.split(",");
				if (fields.length != 2) {
					LOG.warn("record {} is not valid. skipping it", oneRecordData);
					continue;
				}
				final Location location = LocationStore.getLocation(fields[0]);
				if(location==null){
					LOG.warn("There is no monitor id to location mapping for monitor id {}. skipping the record", fields[0]);
					continue;
				}
				
				   // Duplicates are matched on the trimmed location name, so when two monitors map
				   // to the same name, only the first one seen is kept.
				   if(junction_data.contains(location.getName().trim())){
			          LOG.warn("Found Duplicate value"+location.getName());
			          continue;
			       }
				int throughPut = 0;
				try {
					throughPut = Integer.parseInt(fields[1]);
				} catch (final NumberFormatException e) {
					LOG.warn("Throughput {} can not be parsed to int. skipping the record", fields[1] , e);
					continue;
				}
				final Junction junction = new Junction(location.getName(),
						throughPut, location, getLevel(throughPut, highTrafficHigh, highTrafficMedium));
				junctions.add(junction);
				junction_data.add(location.getName().trim());
				// With highTrafficMaxRecord=3, the method returns right after the third junction
				// is added, and the remaining lines and strings are not read.
				if(junctions.size()>=highTrafficMaxRecord){
					LOG.info("Skipped {} records as max record value is {}", records.size()-junctions.size(), highTrafficMaxRecord);
					return junctions;
				}
			}
		}
		return junctions;
	}

	/**
	 * Both thresholds are exclusive. With high=100 and medium=50, a value of 100 is "medium" and
	 * 50 is "low". The daily files of OBSDataHandler are levelled by the same rule.
	 */
	static String getLevel(final int data, final int high, final int medium) {
		if (data > high) {
			return "high";
		}
		if (data > medium) {
			return "medium";
		}
		return "low";
	}


	/**
	 * A five-field line "licence,monitor,x,monitor,y" becomes one FakeCar made of two Cars that
	 * share the licence, with the third and fifth fields as each Car's third argument. A one-field
	 * line carries the total count and ends parsing at once, keeping only the fake cars collected
	 * so far.
	 */
	private FakeCarData processFakeCarRecords(List<String> records) {
		final List<FakeCar> fakeCars = new ArrayList<FakeCar>();
		final FakeCarData fakeCarData = new FakeCarData(fakeCars);
		if (records == null) {
			LOG.info("fake car record is null");
			return fakeCarData;
		}

		for (final String data : records) {
			final String[] recordDatas = data.split("\\n");
			if (recordDatas == null || recordDatas.length==0) continue;
			for (int i = 0; i < recordDatas.length; i++) {
				// A single field holds the total number of fake cars
				String[] fields = recordDatas[i].split(",");
				if (fields.length == 1) {
					int fakeCarCount = 0;
					try {
						fakeCarCount = Integer.parseInt(fields[0]);
					} catch (NumberFormatException e) {
						LOG.error("fakeCarCount |{}| can not be parsed to int. skipping the record", fields[0], e);
						continue;
					}
					fakeCarData.setTotalNumberOfCars(fakeCarCount);
					// Returning here means any lines after the first valid count line are ignored.
					return fakeCarData;
				}
				else if (fields.length != 5) {
					LOG.warn("record {} is not valid. skipping it", recordDatas[i]);
					continue;
				}

				String licenceNumber = fields[0];
				
				// If either monitor id is unknown, the whole line is skipped, so no FakeCar is
				// built with only one Car.
				Location firstCarLocation = LocationStore.getLocation(fields[1]);
				if(firstCarLocation==null){
					LOG.warn("There is no monitor id to location mapping for monitor id {}. skipping the record", fields[1]);
					continue;
				}
				Car firstCar = new Car(licenceNumber,firstCarLocation, fields[2] );
				
				Location secondCarLocation = LocationStore.getLocation(fields[3]);
				if(secondCarLocation==null){
					LOG.warn("There is no monitor id to location mapping for monitor id {}. skipping the record", fields[3]);
					continue;
				}
				Car secondCar = new Car(licenceNumber, secondCarLocation, fields[4]);
				
				List<Car> cars = new ArrayList<Car>();
				cars.add(firstCar);
				cars.add(secondCar);
				fakeCars.add(new FakeCar(cars));
			}
		}
		return fakeCarData;
	}

	
}
