/*
 * Replays edit log records from the edit log directory into the namespace. doCheckpointing pulls
 * records through FGCEditLogRemoteReader and queues creates and ordinary deletes in an
 * insertion-ordered map, which it writes through batchWrite. Deletes whose length is -1 are
 * removed from the namespace at once, after the queue is flushed. When the extension ends in
 * "active", the files that were read are purged afterward. run is a monitor loop that sleeps for
 * the configured interval and then checkpoints with the stored extension and the active-editlog
 * filter. The lock serializes the monitor thread with direct callers.
 */
package com.huawei.datasight.smallfs.server.ha;

import com.huawei.datasight.smallfs.conf.SmallFSConfigKeys;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.server.FGCNameSpace;
import com.huawei.datasight.smallfs.tools.FSHelper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class FGCCheckpointImpl implements  FGCCheckpoint {

	private Configuration conf;

	private FGCNameSpace nameSpace;
	private Object lock;
	private static final Log LOG = LogFactory.getLog(FGCCheckpointImpl.class);

	private String extension;

	/**
	 * Floor for the checkpoint interval in milliseconds. A smaller configured interval is replaced
	 * by the default, not raised to this floor.
	 */
	private static final long MIN_CHECK_POINT_INTERVAL = 600000l;//600000ms

	public FGCCheckpointImpl(Configuration conf, FGCNameSpace nameSpace)
			throws IOException {
		this.lock = new Object();
		// Starts as "active", so monitor runs purge the files they read until setExtension sets a
		// value that does not end in "active".
		this.extension ="active";
		this.conf = conf;
		this.nameSpace = nameSpace;
	}

	public void doCheckpointing(String extension,FGCExtensionFilter... filters)
			throws FGCCheckpointException {
		synchronized (lock) {

			LOG.info("Attempting Checkpoint");

			int capacity = 0;
			int editlogCount = 0;
			int deletelogCount = 0;
			IOException finalBlockEx = null;
			boolean purge=false;
			try {
				// A non-numeric or non-positive capacity falls back to the default. For example, 0
				// or -5 both become the default.
				capacity = this.conf.getInt("fgc.editlogs.capacity", SmallFSConfigKeys.FGC_EDITLOGS_CAPACITY_DEFAULT);
			} catch (NumberFormatException e) {
				capacity = SmallFSConfigKeys.FGC_EDITLOGS_CAPACITY_DEFAULT;
			}
			if (capacity < 1) {
				capacity = SmallFSConfigKeys.FGC_EDITLOGS_CAPACITY_DEFAULT;
			}
			// The LinkedHashMap keeps first-insertion order. A path queued twice keeps its first
			// position but takes the later value.
			Map<String, FileIndexMeta> edits = new LinkedHashMap<String, FileIndexMeta>(
					capacity);
			FGCEditLogRemoteReader remoteReader=null;
			try {
				// Purging is tied to the extension: a null extension, or one not ending in
				// "active", leaves the read files in place.
				if(extension!=null && extension.endsWith("active")){
					purge=true;
				}
				remoteReader= new FGCEditLogRemoteReader(conf, extension, purge, filters);
				// The loop also stops when the reader returns null, which happens once no matching
				// file remains to open.
				while (!remoteReader.isReadComplete()) {
					FGCEditLog editLog = remoteReader.readEditLogsFroEditFolder();
					
					if(editLog==null){
						break;
					}
						// The cast holds for records that FGCEditLogImpl.readFields produced,
						// because it always builds a FileIndexMeta.
						FileIndexMeta meta =(FileIndexMeta)editLog.getValueStore();
						if (editLog.getOperationType() == FGCOperation.DELETE) {
							deletelogCount++;
							// Length -1 means remove now. Queued edits are flushed first so that a
							// create queued earlier for the same path is written before the
							// removal, not after it.
							if (meta.getLength() == -1l) {
								// flush pending edits to namespace before removing

								if (edits.size() > 0) {
									nameSpace.batchWrite(edits);
									edits.clear();
								}
								nameSpace.remove(editLog.getSmallFilePath());
							} else {
								// Other deletes are queued with a null value and applied in the
								// next batch write along with creates.
								edits.put(editLog.getSmallFilePath(), null);
							}

						} else {
							edits.put(editLog.getSmallFilePath(), meta);
							editlogCount++;
							// Writes in bounded batches. With capacity 100000, a create that brings
							// the queued paths, deferred deletes included, to 100000 triggers a write.
							if (edits.size() >= capacity) {
								nameSpace.batchWrite(edits);
								edits.clear();
							}
						}

				}
			} catch (IOException e) {
				if (finalBlockEx != null) {
					e.addSuppressed(finalBlockEx);
				}
				throw new FGCCheckpointException("error checkpointing", e);
			} finally {
				LOG.info("Checkpoint complete. Merged #deletes: "
						+ deletelogCount + " edit entries");
				LOG.info("Checkpoint complete. Merged #creates :" + editlogCount
						+ " edit entries");
				// Runs whether the loop ended normally or threw. The remaining queued edits are
				// written, and a write failure is kept so that it can be raised below.
				if (edits.size() > 0) {
					try {
						nameSpace.batchWrite(edits);
					} catch (IOException ioe) {
						finalBlockEx = ioe;
					}

					edits.clear();
				}
			}

			if (finalBlockEx != null) {
				throw new FGCCheckpointException("error checkpointing",
						finalBlockEx);
			}

			try {
				// Purging happens only after every queued edit has been written, so log files are
				// deleted or renamed only once their records are in the namespace.
				if (remoteReader != null && purge) {
					LOG.info("Purge editlogs post checkpoint");
					remoteReader.purgeAll();
				}
			} catch (IOException e) {
				throw new FGCCheckpointException(
						"error checkpointing during purge operation", e);
			}
		}
	}

	/**
	 * The interval comes from fgc.checkpoint.interval. For example, 300000 is below the 600000
	 * floor and so becomes the default. Each pass sleeps before checkpointing, checkpoint errors
	 * are logged and the loop continues, and an interrupt ends the thread.
	 */
	public void run() {

		int checkPontInterval = 0;

		try {
			checkPontInterval = this.conf.getInt(
					"fgc.checkpoint.interval",
					SmallFSConfigKeys.FGC_CHECKPOINT_INTERVAL_DEFAULT);
		} catch (NumberFormatException e) {
			checkPontInterval = SmallFSConfigKeys.FGC_CHECKPOINT_INTERVAL_DEFAULT;
		}
		if (checkPontInterval < MIN_CHECK_POINT_INTERVAL) {
			checkPontInterval = SmallFSConfigKeys.FGC_CHECKPOINT_INTERVAL_DEFAULT;
		}
		LOG.info("Checkpoint monitor thread initated every "
				+ checkPontInterval);

		while (true) {
			try {
				Thread.sleep(checkPontInterval);
				LOG.info("Checkpoint monitor thread start checkpoint");
				doCheckpointing(extension,FSHelper.getActiveEditlogFilter());
				LOG.info("Checkpoint monitor thread end checkpoint");
			} catch (FGCCheckpointException e) {

				LOG.error("Error performing checkpoint on monitor thread", e);
			} catch (InterruptedException e) {

				LOG.error("Fatal Error performing checkpoint on monitor thread",
						e);

				return;
			}
		}

	}

	/**
	 * Changes the extension that later monitor passes use, which also decides whether they purge.
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}

}
