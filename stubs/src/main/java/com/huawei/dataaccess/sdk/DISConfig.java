package com.huawei.dataaccess.sdk;

/**
 * Stand-in (stubs module, see README) for the DIS client configuration. It holds one setting: the
 * local folder that holds the streams, taken from the system property dis.data.dir (default
 * "dis-data", relative to the working directory).
 */
public class DISConfig {

  public static final String DATA_DIR = "dis.data.dir";

  private final String dataDir;

  private DISConfig(String dataDir) {
    this.dataDir = dataDir;
  }

  public static DISConfig buildDefaultConfig() {
    return new DISConfig(System.getProperty(DATA_DIR, "dis-data"));
  }

  public String getDataDir() {
    return dataDir;
  }
}
