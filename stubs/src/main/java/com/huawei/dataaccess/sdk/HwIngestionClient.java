package com.huawei.dataaccess.sdk;

import com.huawei.dataaccess.data.iface.request.GetRecordsRequest;
import com.huawei.dataaccess.data.iface.request.GetShardIteratorRequest;
import com.huawei.dataaccess.data.iface.response.GetRecordsResult;
import com.huawei.dataaccess.data.iface.response.GetShardIteratorResult;
import com.huawei.dataaccess.data.iface.response.Record;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in (stubs module, see README) for the DIS stream client, backed by local files: shard
 * {@code <shardId>} of stream {@code <streamName>} is the folder
 * {@code <dis.data.dir>/<streamName>/<shardId>}, and each file in it whose name is a number is one
 * record, that number being its sequence number and the file's bytes its data. Other files are
 * ignored. A LATEST iterator points at the newest record; AT_SEQUENCE_NUMBER at the first record
 * whose sequence number is not below the one given. A shard iterator is "folder@sequenceNumber".
 */
public class HwIngestionClient implements DIS {

  private final File dataDir;

  public HwIngestionClient(DISConfig config) {
    this.dataDir = new File(config.getDataDir());
  }

  @Override
  public GetShardIteratorResult getShardIterator(GetShardIteratorRequest request) {
    File shard = new File(new File(dataDir, request.getStreamName()), request.getShardId());
    if (!shard.isDirectory()) {
      throw new IllegalArgumentException("No shard " + request.getShardId() + " in stream "
          + request.getStreamName() + " (folder " + shard.getAbsolutePath() + ")");
    }
    long start;
    if ("LATEST".equals(request.getShardIteratorType())) {
      TreeMap<Long, File> records = records(shard);
      start = records.isEmpty() ? 0 : records.lastKey();
    } else if ("AT_SEQUENCE_NUMBER".equals(request.getShardIteratorType())) {
      start = Long.parseLong(request.getStartingSequenceNumber());
    } else {
      throw new IllegalArgumentException("Unsupported shard iterator type "
          + request.getShardIteratorType());
    }
    return new GetShardIteratorResult(shard.getPath() + "@" + start);
  }

  @Override
  public GetRecordsResult getRecords(GetRecordsRequest request) {
    String iterator = request.getShardIterator();
    int at = iterator.lastIndexOf('@');
    File shard = new File(iterator.substring(0, at));
    long start = Long.parseLong(iterator.substring(at + 1));
    List<Record> result = new ArrayList<Record>();
    for (Map.Entry<Long, File> entry : records(shard).tailMap(start).entrySet()) {
      if (result.size() >= request.getLimit()) {
        break;
      }
      try {
        byte[] data = Files.readAllBytes(entry.getValue().toPath());
        result.add(new Record(String.valueOf(entry.getKey()), ByteBuffer.wrap(data)));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return new GetRecordsResult(result);
  }

  /** Record files of a shard by sequence number. */
  private static TreeMap<Long, File> records(File shard) {
    TreeMap<Long, File> records = new TreeMap<Long, File>();
    File[] files = shard.listFiles();
    if (files == null) {
      return records;
    }
    for (File file : files) {
      if (file.isFile() && file.getName().matches("[0-9]+")) {
        records.put(Long.parseLong(file.getName()), file);
      }
    }
    return records;
  }
}
