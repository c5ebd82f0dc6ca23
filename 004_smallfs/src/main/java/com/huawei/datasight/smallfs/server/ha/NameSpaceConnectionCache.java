/*
 * Keeps open LevelDB handles, each with a pending write batch, per key in least-recently-used
 * order, bounded by cacheSize. Eviction writes the eldest entry's batch into its database and then
 * closes both.
 */
package com.huawei.datasight.smallfs.server.ha;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.WriteBatch;

public class NameSpaceConnectionCache
    extends LinkedHashMap<String, NameSpaceConnectionCache.DBBatchPair> {
  private static final long serialVersionUID = -6761371030607178175L;
  private final static Log LOG = LogFactory.getLog(NameSpaceConnectionCache.class);
  private int cacheSize;
  private static final float LOAD_FACTOR = 0.99F;
  public NameSpaceConnectionCache(int initailCapacity,int cacheSize) {
    // The true flag orders entries by access, so a get moves an entry to the newest end.
    super(initailCapacity, LOAD_FACTOR, true);
    this.cacheSize = cacheSize;
  }
  
  @Override
  protected boolean removeEldestEntry(Map.Entry<String, DBBatchPair> eldest) {
    // Checked after each insertion: with cacheSize 3, adding the third entry evicts the eldest,
    // leaving 2.
    boolean remove = size() >= cacheSize;
    if (remove) {
      DBBatchPair value = eldest.getValue();
      // The batch is written before closing so its pending operations reach the database; close
      // failures are only logged and the entry is still removed.
      value.getDb().write(value.getBatch());
      try {
        value.getBatch().close();
        value.getDb().close();
      } catch (IOException e) {
        LOG.error("Error closing DB",e);
      }
    }
    return remove;
  }
  

  public static class DBBatchPair {
    private DB db;
    private WriteBatch batch;
    
    public DBBatchPair(DB db, WriteBatch batch) {
      this.db = db;
      this.batch = batch;
    }

    public DB getDb() {
      return db;
    }

    public WriteBatch getBatch() {
      return batch;
    }
    
  }
}
