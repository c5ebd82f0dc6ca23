/*
 * Reads one shard of a DIS stream through the DIS ingestion client. The constructor chooses the
 * stream, shard and starting sequence number for either fake car or high traffic data from
 * app.conf, then builds the client. For high traffic, it reads one record from a LATEST iterator
 * to learn the newest sequence number, then reads up to batchNumber records starting batchNumber
 * positions earlier. For fake cars, it returns the single record read from a LATEST iterator.
 * Record bytes are decoded as UTF-8 strings for the base class to parse.
 */
package com.huawei.datasight.ai.demo.data;

import com.huawei.dataaccess.data.iface.request.GetRecordsRequest;
import com.huawei.dataaccess.data.iface.request.GetShardIteratorRequest;
import com.huawei.dataaccess.data.iface.response.GetRecordsResult;
import com.huawei.dataaccess.data.iface.response.GetShardIteratorResult;
import com.huawei.dataaccess.data.iface.response.Record;
import com.huawei.dataaccess.sdk.DIS;
import com.huawei.dataaccess.sdk.DISConfig;
import com.huawei.dataaccess.sdk.HwIngestionClient;
import com.huawei.datasight.ai.demo.model.FakeCarData;
import com.huawei.datasight.ai.demo.model.HighTraffic;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DISDataHandler extends AbstractRealTimeDataHandler{
	private static final Logger LOG = LoggerFactory
			.getLogger(DISDataHandler.class);

	private String streamName;
	private String shardId;
	private DIS disClient;
	/**
	 * Seeded from config and replaced after each non-empty high traffic read; it is used only when
	 * the LATEST probe returns no record.
	 */
	private long lastUsedSequenceNumber;


	public DISDataHandler(final boolean fakeCar) {
		if (fakeCar) {
			streamName = appConf.get("dis.fakeCar.streamName");
			shardId = appConf.get("dis.fakeCar.shardId");
			lastUsedSequenceNumber = Long.parseLong(appConf
					.get("dis.fakeCar.startSequenceNumber"));
		} else {
			streamName = appConf.get("dis.highTraffic.streamName");
			shardId = appConf.get("dis.highTraffic.shardId");
			lastUsedSequenceNumber = Long.parseLong(appConf
					.get("dis.highTraffic.startSequenceNumber"));
		}
		// The batch size and the high traffic cap are read in both modes; highTrafficMaxRecord
		// must be set here because the base class stops at that count.
		batchNumber = appConf.getInt("dis.batchNumber");
		highTrafficMaxRecord = appConf.getInt("dis.highTraffic.max.record");
		init();
	}

	private void init() {
		try {
			// A failure here is logged rather than thrown, so the handler is still constructed
			// with disClient left null.
			disClient = new HwIngestionClient(DISConfig.buildDefaultConfig());
		} catch (Exception e) {
			LOG.error("Error while initializing the DIS", e);
		}
	}

	@Override
	protected List<String> fetchHighTrafficData() {
		final String latestIterator = getLatestIterator();

		final GetRecordsRequest lastRecReq = new GetRecordsRequest();
		lastRecReq.setShardIterator(latestIterator);
		lastRecReq.setLimit(1);
		// If the probe returns no record, the previous batch's last sequence number is used as the
		// reference point instead.
		long lastSequenceNumber = lastUsedSequenceNumber;
		final GetRecordsResult lastRecord = disClient.getRecords(lastRecReq);
		if (lastRecord.getRecords().size() == 1) {
			lastSequenceNumber = Long.parseLong(lastRecord.getRecords().get(0)
					.getSequenceNumber());
		}

		// For example, with a last sequence number of 1000 and batchNumber 100, the iterator
		// starts at sequence "900" and up to 100 records are requested.
		final String sequenceIterator = getSequenceIterator(lastSequenceNumber
				- batchNumber + "");
		final GetRecordsRequest recordsRequest = new GetRecordsRequest();
		recordsRequest.setShardIterator(sequenceIterator);
		recordsRequest.setLimit(batchNumber);
		final GetRecordsResult records = disClient.getRecords(recordsRequest);
		System.out.println("Processing high traffic raw"+records.getRecords().size()+" records.");
		
		// An empty read, such as an empty shard, keeps the last used sequence number.
		if (records.getRecords().isEmpty()) {
			return new ArrayList<String>();
		}
		// The sequence number of the last returned record becomes the fallback reference for the
		// next call.
		final long lastSequenceNumberTemp = Long.parseLong(records.getRecords()
				.get(records.getRecords().size() - 1).getSequenceNumber());
		System.out.println("lastSequenceNumber="+lastSequenceNumberTemp);
		lastUsedSequenceNumber = lastSequenceNumberTemp;
		return getRecordStrings(records);

	}

	private List<String> getRecordStrings(final GetRecordsResult records) {
		final List<String> recordResult = new ArrayList<String>();
		for (final Record record : records.getRecords()) {
			String dataString;
			try {
				// UTF-8 is a charset every JVM must support, so the catch below is not expected to
				// run in practice.
				dataString = new String(record.getData().array(), "UTF-8");
				recordResult.add(dataString);
			} catch (final UnsupportedEncodingException e) {
				LOG.warn(
						"Error while processing the record {}. Skipping this record",
						record, e);
			}

		}
		return recordResult;
	}

	private String getSequenceIterator(final String startingSequenceNumber) {
		final GetShardIteratorRequest request = new GetShardIteratorRequest();
		request.setStreamName(streamName);
		request.setShardId(shardId);
		// The iterator starts exactly at the given sequence number, which is passed as a decimal
		// string.
		request.setShardIteratorType("AT_SEQUENCE_NUMBER");
		request.setStartingSequenceNumber(startingSequenceNumber);

		final GetShardIteratorResult response = disClient
				.getShardIterator(request);
		return response.getShardIterator();
	}

	private String getLatestIterator() {
		final GetShardIteratorRequest request = new GetShardIteratorRequest();
		request.setStreamName(streamName);
		request.setShardId(shardId);
		// The iterator is positioned at the newest end of the shard.
		request.setShardIteratorType("LATEST");

		final GetShardIteratorResult response = disClient
				.getShardIterator(request);
		return response.getShardIterator();

	}

	@Override
	protected List<String> fetchFakeCarData() {
		final String latestIterator = getLatestIterator();
		final GetRecordsRequest recordsRequest = new GetRecordsRequest();
		recordsRequest.setShardIterator(latestIterator);
		recordsRequest.setLimit(1);
		final GetRecordsResult records = disClient.getRecords(recordsRequest);
		return getRecordStrings(records);
	}

	/**
	 * Builds a high traffic handler against the configured stream and prints how many high traffic
	 * areas one fetch yields.
	 */
	public static void main(final String[] args) {
		final DISDataHandler dataHandler = new DISDataHandler(false);
		final HighTraffic highTrafficJunctions = dataHandler.getHighTrafficJunctions();
		System.out.println(highTrafficJunctions.getHighTrafficAreas().size());
	}

	public static void test2() {
		final DISDataHandler disDataHandler = new DISDataHandler(true);
		final FakeCarData fakeCarData = disDataHandler.getFakeCarData();
		System.out.println("getTotalNumberOfCars="+fakeCarData.getTotalNumberOfCars());
	}

	public static void test1() {
		final DISDataHandler disDataHandler = new DISDataHandler(false);

		final HighTraffic highTrafficJunctions = disDataHandler.getHighTrafficJunctions();
		System.out.println(highTrafficJunctions.getHighTrafficAreas().size());
	}

}
