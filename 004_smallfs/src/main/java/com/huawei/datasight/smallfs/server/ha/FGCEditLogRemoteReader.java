/*
 * Streams edit log records from the files in the directory named by fgc.editlogs.dir. readNextFile
 * opens the next listed file that matches the extension and filter. readInternal decodes one
 * record at a time; at end of file it closes the stream, queues a purge step when purging, and
 * returns a plain Object as a boundary marker. readEditLogsFroEditFolder skips those markers and
 * returns the next record, or null when nothing remains. purgeAll later applies the queued steps,
 * and a shutdown hook closes the file system client.
 */
package com.huawei.datasight.smallfs.server.ha;

import com.huawei.datasight.smallfs.tools.FSHelper;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.util.ShutdownHookManager;

public class FGCEditLogRemoteReader {

	private RemoteIterator<FileStatus> listStatusIterator;
	private boolean readComplete;
	private DataInputStream in;
	private DistributedFileSystem hdfs;
	private static final Log LOG = LogFactory
			.getLog(FGCEditLogRemoteReader.class);
	private FGCExtensionFilter[] filters;
	private String extension;
	private boolean purge;
	private Path currentHdfsFile;
	private static final int PRIORITY = 100;
	/**
	 * Purge steps are queued in the order the files finish being read.
	 */
	private List<PurgeEditFile> listOfPurgeFiles;

	public FGCEditLogRemoteReader(Configuration conf, String extension,
			boolean purge, FGCExtensionFilter... filters) throws IOException {
		listOfPurgeFiles = new ArrayList<PurgeEditFile>(100);
		FileSystem fs = FileSystem.get(conf);

		this.extension = extension;
		this.purge = purge;
		// The cast requires the default file system to be HDFS; any other kind throws
		// ClassCastException.
		this.hdfs = (DistributedFileSystem) fs;

		String editLogRemodeDirec = conf.get("fgc.editlogs.dir");

		Path feditLogDir = new Path(editLogRemodeDirec);
		this.filters = filters;
		// If the directory does not exist, the iterator stays null and the first read marks the
		// reader complete and returns null.
		if (hdfs.exists(feditLogDir)) {
			this.listStatusIterator = hdfs.listStatusIterator(feditLogDir);

			ShutdownHookManager.get().addShutdownHook(new Runnable() {
				public void run() {
					try {
						if (null != hdfs) {
							hdfs.close();
						}
					} catch (IOException e) {

						LOG.error("error closing hdfs client", e);
					}

				}
			}, PRIORITY);
		}

	}

	public FGCEditLog readEditLogsFroEditFolder() throws IOException {
		Object readObject;
		// Boundary markers between files are skipped, so a caller sees only records or the final
		// null.
		while ((readObject = this.readInternal()) != null) {
			if (readObject instanceof FGCEditLog) {
				return ((FGCEditLog) readObject);
			}

		}
		return null;
	}

	private Object readInternal() throws IOException {
		// Reading goes on while a file is open or the listing has more entries.
		if (null != listStatusIterator
				&& (in != null || listStatusIterator.hasNext())) {
			if (in == null) {
				// When no remaining entry matches, this returns null without marking the reader
				// complete; callers stop on the null instead.
				if (!this.readNextFile()) {
					return null;
				}
			}

			try {
				FGCEditLog editlog = new FGCEditLogImpl();

				editlog.readFields(in);
				return editlog;
			} catch (EOFException e) {
				in.close();
				if (purge) {

					// Files whose names end in "i.active" are renamed with the active-editlog
					// extension appended rather than deleted. All other files are deleted.
					if (currentHdfsFile.getName().endsWith("i.active")) {
						LOG.info("Encounter intermediate log "
								+ currentHdfsFile.getName());

						listOfPurgeFiles.add(new RenamePurgeFile(
								currentHdfsFile, currentHdfsFile
										.suffix("."
												+ FSHelper.getActiveEditlogExt()))

								);
					} else {
						listOfPurgeFiles.add(new DeletePurgeFile(
								currentHdfsFile));
					}
				}

				in = null;
				// A fresh Object marks a file boundary, which is different from null, meaning
				// nothing is left.
				return new Object();
			} catch (IOException | RuntimeException e) {
				// a record that can't be decoded ends the read; the file is closed first
				in.close();
				throw e;
			}

		} else {

			this.readComplete = true;
			return null;
		}
	}

	public void purgeAll() throws IOException {

		// Steps run in queue order and their boolean results are ignored. An IOException stops the
		// remaining steps and leaves the list as it was.
		for (PurgeEditFile editFile : listOfPurgeFiles) {
			editFile.process(hdfs);

		}
		listOfPurgeFiles.clear();

	}

	private boolean readNextFile() throws IOException {

		while (listStatusIterator.hasNext()) {
			FileStatus editLogFile = listStatusIterator.next();

			Path path = editLogFile.getPath();

			String editLogFileName = path.getName();

			// Only filters[0] is consulted. For example, with extension "active", a file ending in
			// "active" is skipped if its name also ends with that filter's extension.
			if (editLogFileName.endsWith(extension)
					&& (filters == null
							|| filters.length == 0 || !editLogFileName
							.endsWith(filters[0].getFilterExtension()))
					) {
				this.currentHdfsFile = path;
				in = this.hdfs.open(path);
				LOG.info("Remote reader initated for " + editLogFileName);
				return true;
			}

		}

		return false;
	}

	public boolean isReadComplete() {
		return readComplete;
	}

}
