/*
 * Kafka-backed source for the base handler. The constructor reads the poll timeout, broker list,
 * topic and partition for the chosen mode, builds a String-keyed consumer with extra settings from
 * kafka.property.* keys, and subscribes it to the topic. Each fetch first polls and reads the
 * partition's end offset, then seeks relative to that offset and polls again, returning the record
 * values. KafkaConsumer is not safe for concurrent use, and the base class's synchronized methods
 * make calls run one at a time.
 */
package com.huawei.datasight.ai.demo.data;

import com.huawei.datasight.ai.demo.model.FakeCarData;
import com.huawei.datasight.ai.demo.model.HighTraffic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafKaDataHandler extends AbstractRealTimeDataHandler {
	private static final Logger LOG = LoggerFactory
			.getLogger(KafKaDataHandler.class);
	KafkaConsumer<String, String> consumer;
	private String kafkaTopic;
	private String kafkaBroker;
	private long pollTimeout;
	private int partition;
	/**
	 * Holds exactly one TopicPartition, added in init, and every seek uses its first element.
	 */
	private List<TopicPartition> partitions = new ArrayList<TopicPartition>();

	public KafKaDataHandler(final boolean fakeCar) {
		init(fakeCar);
	}

	private void init(final boolean fakeCar) {
		pollTimeout = appConf.getLong("kafka.poll.timeout");
		kafkaBroker = appConf.get("kafka.bootstrap.servers");
		initTopic(fakeCar);
		
		final Properties props = appConf.propStartingWith("kafka.property.");
		// These puts come after the kafka.property. settings, so they replace any keys of the same
		// name from that set.
		props.put("bootstrap.servers", kafkaBroker);
		props.put("key.deserializer",
				"org.apache.kafka.common.serialization.StringDeserializer");
		props.put("value.deserializer",
				"org.apache.kafka.common.serialization.StringDeserializer");
		// Must be set here, because the base class stops adding junctions once it reaches this
		// count.
		highTrafficMaxRecord = appConf.getInt("kafka.highTraffic.max.record");
		batchNumber = appConf.getInt("kafka.batchNumber");

		consumer = new KafkaConsumer<String, String>(props);
		consumer.subscribe(Arrays.asList(kafkaTopic));
		partitions.add(new TopicPartition(kafkaTopic, partition));
		LOG.info("initialized");
	}

	private void initTopic(final boolean fakeCar) {
		if (fakeCar) {
			kafkaTopic = appConf.get("kafka.fakeCar.topic");
			partition = appConf.getInt("kafka.fakeCar.partition");
		} else {
			kafkaTopic = appConf.get("kafka.highTraffic.topic");
			partition = appConf.getInt("kafka.highTraffic.partition");
		}
		
	}

	private long getMaxOffset() {
		// This poll lets the subscribed consumer receive its partition assignment, which seeking
		// requires; any records it returns are discarded.
		consumer.poll(pollTimeout);

		// The end offset is the offset after the last stored record, so a partition holding
		// offsets 0 to 41 reports 42.
		final Map<TopicPartition, Long> endOffsets = consumer
				.endOffsets(partitions);
		final Set<Map.Entry<TopicPartition, Long>> entrySet = endOffsets.entrySet();
		final Iterator<Map.Entry<TopicPartition, Long>> iterator = entrySet.iterator();
		if(iterator.hasNext()){
			final Map.Entry<TopicPartition, Long> entry = iterator.next();
			return entry.getValue();
		} else{
			LOG.error("Failed to max offset. Will read from start");
			// When no end offset is reported, 0 is returned and the callers read from the start of
			// the partition.
			return 0;
		}
		
	}

	@Override
	protected List<String> fetchHighTrafficData() {
		final long maxOffset = getMaxOffset();
		final ConsumerRecords<String, String> records;
		// With batchNumber 100, an end offset of 50 seeks to the beginning, and an end offset of
		// 500 seeks to offset 400.
		if (maxOffset < batchNumber) {
			consumer.seekToBeginning(partitions);
		} else {
			consumer.seek(partitions.get(0), maxOffset
					- batchNumber);
		}
		// A single poll is made, so the number of records returned depends on the consumer's poll
		// limits and the timeout, not only on batchNumber.
		records = consumer.poll(pollTimeout);
		System.out.println("Processing high traffic raw"+records.count()+" records.");
		System.out.println("last offset="+maxOffset);
		return getRecordStrings(records);

	}

	private List<String> getRecordStrings(
			final ConsumerRecords<String, String> records) {
		final List<String> recordResult = new ArrayList<String>();
		for (ConsumerRecord<String, String> consumerRecord : records) {
			final String value = consumerRecord.value();
			recordResult.add(value);
		}
		return recordResult;
	}

	@Override
	protected List<String> fetchFakeCarData() {
		final long maxOffset = getMaxOffset();
		// End offset minus one is the newest record. For example, end offset 42 reads offset 41.
		// End offset 0 (an empty partition, or none reported) reads from offset 0.
		consumer.seek(partitions.get(0), Math.max(maxOffset - 1, 0));
		final ConsumerRecords<String, String> records = consumer
				.poll(pollTimeout);
		return getRecordStrings(records);
	}
	
	
	/**
	 * Builds a high traffic handler against the configured broker and prints how many high traffic
	 * areas one fetch yields.
	 */
	public static void main(final String[] args) {
		final KafKaDataHandler dataHandler = new KafKaDataHandler(false);
		final HighTraffic highTrafficJunctions = dataHandler.getHighTrafficJunctions();
		System.out.println(highTrafficJunctions.getHighTrafficAreas().size());
	}

	public static void test2() {
		final KafKaDataHandler dataHandler = new KafKaDataHandler(true);
		final FakeCarData fakeCarData = dataHandler.getFakeCarData();
		System.out.println("getTotalNumberOfCars="+fakeCarData.getTotalNumberOfCars());
	}

	public static void test1() {
		final KafKaDataHandler dataHandler = new KafKaDataHandler(false);

		final HighTraffic highTrafficJunctions = dataHandler.getHighTrafficJunctions();
		System.out.println(highTrafficJunctions.getHighTrafficAreas().size());
	}

}
