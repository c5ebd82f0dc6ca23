/*
 * Mutable edit log record. write emits the path and the operation name as UTF strings, with the
 * metadata between them and then the transaction ID as a long, and readFields reads them back in
 * the same order. The extension is not serialized, so a record read from a file has a null
 * extension.
 */
package com.huawei.datasight.smallfs.server.ha;

import com.huawei.datasight.smallfs.meta.AbstractMeta;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FGCEditLogImpl implements FGCEditLog {

	private FGCOperation fgcOperation;
	private long txid;
	private String smallFilePath;

	private AbstractMeta valueStore;

	private String extension;

	public FGCEditLogImpl() {
		// A transaction ID of -1 means none has been set.
		this.txid = -1;
	}
	@Override
	public void setTransactionID(long txid) {
		this.txid = txid;

	}

	@Override
	public void markEditlog(String smallFilePath, AbstractMeta valueStore,
			FGCOperation fgcOperation, String extension)
			throws FGCEditLogException {

		this.smallFilePath = smallFilePath;
		this.valueStore = valueStore;
		this.fgcOperation = fgcOperation;
		this.extension=extension;

	}

	@Override
	public long getTransactionID() {
		return this.txid;
	}

	@Override
	public FGCOperation getOperationType() {
		return this.fgcOperation;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// The path, metadata and operation must be set before writing. Each writeUTF string is
		// limited to 65535 encoded bytes.
		out.writeUTF(this.smallFilePath);
		this.valueStore.write(out);
		out.writeUTF(this.fgcOperation.name());
		out.writeLong(this.txid);

	}

	@Override
	public void readFields(DataInput in) throws IOException {
		this.smallFilePath = in.readUTF();
		// Metadata is always decoded as FileIndexMeta, whatever type was written.
		this.valueStore = new FileIndexMeta();
		this.valueStore.readFields(in);
		// An unknown operation name makes valueOf throw IllegalArgumentException.
		this.fgcOperation = FGCOperation.valueOf(in.readUTF());
		this.txid = in.readLong();
	}
	@Override
	public String getSmallFilePath() {
		return smallFilePath;
	}
	@Override
	public AbstractMeta getValueStore() {
		return valueStore;
	}
	
	@Override
	public String getExtension() {
		return extension;
	}
}
