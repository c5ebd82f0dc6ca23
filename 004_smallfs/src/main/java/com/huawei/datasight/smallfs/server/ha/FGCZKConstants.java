/*
 * ZooKeeper znode paths and configuration keys with their defaults: a 60000 ms connect timeout and
 * 3 retries. The active lock and session nodes sit under /fgc.
 */
package com.huawei.datasight.smallfs.server.ha;

public final class FGCZKConstants {
  private FGCZKConstants(){
    // do nothing
  }
  public static final String FGCZKROOTPATH = "/fgc";
  public static final String FGCZKLOCKPATH = "/fgc/active";
  public static final String ZKQUORUMKEY = "fgc.zookeeper.quorum";
  public static final String FGCZKSESSIONROOTPATH = "/fgc/session";
  public static final int ZKCONNECTTIMEOUT = 60*1000;
  public static final String ZKCONNECTTIMEOUTKEY = "fgc.zookeeper.timeout";
  public static final int ZK_CONNECT_RETRY = 3;
  public static final String ZK_CONNECT_RETRY_KEY = "fgc.zookeeper.ha.op.retries";
}
