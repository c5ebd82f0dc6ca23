/*
 * One edit log record, made up of a small-file path, its metadata, an operation, an extension and
 * a transaction ID. It extends Writable so it can be written to and read from edit log files.
 */
package com.huawei.datasight.smallfs.server.ha;

import com.huawei.datasight.smallfs.meta.AbstractMeta;

import org.apache.hadoop.io.Writable;

public interface FGCEditLog extends Writable {
	/**
	 * Fills the record's path, metadata, operation and extension in one call, leaving the
	 * transaction ID unchanged.
	 */
	public void markEditlog(String smallFilePath, AbstractMeta valueStore,
			FGCOperation fgcOperation, String extension)
			throws FGCEditLogException;

	public long getTransactionID();

	public void setTransactionID(long txid);

	public FGCOperation getOperationType();

	String getSmallFilePath();

	AbstractMeta getValueStore();

	String getExtension();
}
