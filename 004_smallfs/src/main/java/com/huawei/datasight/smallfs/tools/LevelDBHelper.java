/*
 * Wraps LevelDB access for the file index: opening databases with checksum checks, single-key get,
 * put and delete of FileIndexMeta values, and batch writes spread over many databases. batchWrite
 * maps each entry's parent directory to its own database path through table, gathers one
 * WriteBatch per database in a NameSpaceConnectionCache, then writes and closes them all. If that
 * fails early, it closes whatever pairs are still cached. Callers of open own the returned DB and
 * must close it.
 */
package com.huawei.datasight.smallfs.tools;

import com.huawei.datasight.smallfs.conf.SmallFSConfigKeys;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.server.ha.NameSpaceConnectionCache;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBException;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.WriteBatch;

public final class LevelDBHelper 
{
  private static final Log LOG = LogFactory.getLog(LevelDBHelper.class);
  private static final int CAPACITY = 100; 
  private static final int CACHE = 100;

  private LevelDBHelper () { }

  /**
   * createIfMissing follows create, and verifyChecksums makes reads check stored checksums.
   */
  public static DB open(String path, boolean create) throws IOException {
    
    Options options = new Options();    
    options.createIfMissing(create);
    options.verifyChecksums(true);
    
    return JniDBFactory.factory.open(new File(path), options);
  }

  public static DB open(String path) throws IOException {
    // Opens an existing database only; a missing one is not created.
    return open (path, false);
  }
    
  public static boolean put(DB db, String key, FileIndexMeta meta) throws IOException {    
    // The key is stored as bytes from StringHelper and the value as the meta's own encoding; get
    // reverses both.
    db.put(StringHelper.toBytes(key), meta.encode());
    return true;
  }
  
  public static FileIndexMeta get(DB db, String key) throws IOException {
    
    FileIndexMeta value = new FileIndexMeta();
    
    // A missing key returns null.
    byte[] encodedValue = db.get(StringHelper.toBytes(key));
    if(encodedValue == null){
      return null;
    }
    value.decode(encodedValue);
    
    return value;    
  }
  
  public static boolean delete(DB db, String key){    
    db.delete(StringHelper.toBytes(key));
    return true;
  }

  public static boolean batchWrite(String metaPath, Map<String, FileIndexMeta> batch) throws IOException {
    
    NameSpaceConnectionCache dbCache = new NameSpaceConnectionCache(CAPACITY, CACHE);

    try{
    	
    	processBatch(metaPath, batch, dbCache);
    	
    }finally{
	
		// Non-empty only when processBatch threw before clearing the cache, for example when
		// opening a table or encoding a value failed; those pairs are closed here without writing,
		// so their changes are dropped.
		if (!dbCache.isEmpty()) {
			
			LOG.error("Due to error clear pending cache size " + dbCache.size());
			
			for (NameSpaceConnectionCache.DBBatchPair dbBatchPair : dbCache.values()) {
				try {
					WriteBatch wb = dbBatchPair.getBatch();
					DB index = dbBatchPair.getDb();
					wb.close();
					index.close();
				} catch (Exception e) {
					LOG.error("Error batch write ", e);
				}
			}
    	
		}
    }
    
    return true;
  }
  
 private static void processBatch(final String metaPath,
			Map<String, FileIndexMeta> batch, NameSpaceConnectionCache dbCache)
			throws IOException {

	if (batch != null) {
      
		for (Map.Entry<String, FileIndexMeta> entry : batch.entrySet()) {
			
			// The key inside a table is the last path component, and the table is chosen by the
			// parent directory: /a/b/f.txt stores key f.txt in the table for /a/b.
			String key = PathHelper.getName(entry.getKey());			
			
			String table = table(PathHelper.parent(entry.getKey()), metaPath);
			
			NameSpaceConnectionCache.DBBatchPair dbBatchPair = dbCache.get(table);
			
			// The first entry for a directory opens its database, creating it if needed, together
			// with a new batch; later entries for that directory reuse the pair.
			if (dbBatchPair == null) {
				DB db = open(table, true);
				
				WriteBatch wb = db.createWriteBatch();
				dbBatchPair = new NameSpaceConnectionCache.DBBatchPair(db, wb);
				
				dbCache.put(table, dbBatchPair);
			}
			
			FileIndexMeta value = entry.getValue();
			
			if (value == null) { 
				// For deletion set null
				dbBatchPair.getBatch().delete(StringHelper.toBytes(key));
				continue;
			}
          
			// The stored file path is cut to its name, matching the key used for it.
			value.setFilePath(PathHelper.getName(value.getFilePath()));
			dbBatchPair.getBatch().put(StringHelper.toBytes(key), value.encode());
		}   
	}

	// A write that fails for one table is logged, the other tables are still written, every
	// database is closed, and then the failure is thrown.
	IOException failure = null;
	for (NameSpaceConnectionCache.DBBatchPair dbBatchPair : dbCache.values()) {
		
		try {
			dbBatchPair.getDb().write(dbBatchPair.getBatch());
		} catch (DBException e) {
			LOG.error("Error batch write ", e);
			failure = new IOException("Error batch write", e);
		} finally {
			WriteBatch wb = dbBatchPair.getBatch();
			DB index = dbBatchPair.getDb();
			wb.close();
			index.close();
		}
	}
    // Clearing after the loop tells the finally block in batchWrite that every pair is already
    // closed.
    dbCache.clear();
    if (failure != null) {
      throw failure;
    }
  }

  public static void close(DB db) throws IOException {
    if (db != null) {
      db.close();
    }
  }

	static String table(String dir, String metaPath) {
		// A trailing slash is dropped so /a/b/ and /a/b share one table.
		if (dir.endsWith("/")) {
			dir = dir.substring(0, dir.length() - 1);
		}
		// Slashes become dashes: dir /a/b gives INDEX + "/sfs-a-b" under metaPath, and the root /
		// gives INDEX + "/sfs".
		return PathHelper.path(metaPath,
				SmallFSConfigKeys.INDEX + "/sfs" + dir.replaceAll("\\/", "-"));
	}

}
