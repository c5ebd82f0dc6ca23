/*
 * Tests ConfigUtil on configurations created with false, so no default resources load and only
 * keys set here count; the last case loads SmallFSConfiguration's shipped defaults instead. Cases
 * cover server validation, fgc.services parsing and HA mode, edit log dirs derived when built with
 * init true, and size settings.
 */
package com.huawei.datasight.smallfs.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import com.huawei.datasight.smallfs.conf.SmallFSConfiguration;

public class ConfigUtilTest {

  /**
   * Validation must throw an IOException whose message contains the given text; returning normally
   * fails the test.
   */
  private static void assertInvalid(Configuration conf, String message) {
    try {
      new ConfigUtil(conf).validateServerConfigurations();
      fail("expected: " + message);
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void serverValidationRejectsRootMonitorPathAndMissingNamespace() throws IOException {
    Configuration conf = new Configuration(false);
    // One "/" in the list is rejected even beside a valid path.
    conf.set("smallfs.monitor.path", "/data,/");
    conf.set("fgcservice.sfs.namespace.dir", "/var/sfs");
    assertInvalid(conf, "can't set to root dir");

    conf.set("smallfs.monitor.path", "/data");
    // A blank value counts as no paths at all.
    conf.set("fgcservice.sfs.namespace.dir", "  ");
    assertInvalid(conf, "fgcservice.sfs.namespace.dir has no valid paths");

    conf.set("fgcservice.sfs.namespace.dir", "/var/sfs");
    // With both keys valid, validation must not throw.
    new ConfigUtil(conf).validateServerConfigurations();
  }

  @Test
  public void servicesParsingAndHaMode() throws IOException {
    Configuration conf = new Configuration(false);
    ConfigUtil util = new ConfigUtil(conf);
    // With fgc.services unset there are no services and no HA.
    assertNull(util.getFGCServices());
    assertFalse(util.isHAMode());

    conf.set("fgc.services", "h1:1001");
    assertArrayEquals(new InetSocketAddress[] { new InetSocketAddress("h1", 1001) },
        util.getFGCServices());
    assertFalse(util.isHAMode());

    // Two entries mean HA even when one cannot be parsed: "h2:x" has no numeric port and yields a
    // null element at index 1.
    conf.set("fgc.services", "h1:1001,h2:x");
    assertNull(util.getFGCServices()[1]);
    assertTrue(util.isHAMode());

    // One entry is not HA, two are, and three give null and no HA.
    conf.set("fgc.services", "h1:1,h2:2,h3:3");
    assertNull(util.getFGCServices());
    assertFalse(util.isHAMode());
  }

  @Test
  public void serverInitDerivesEditLogDirsAndFiltersMonitorPaths() throws IOException {
    Configuration conf = new Configuration(false);
    conf.set("fgcservice.root.dir", "/sfsroot");
    conf.set("fgcservice.sfs.namespace.dir", "/var/ns");
    conf.set("smallfs.monitor.path", "/m/a,/m");
    // With init true the edit log dirs are derived and written back into conf: root dir plus
    // "/editlog" for fgc.editlogs.dir, namespace dir plus "/editlog" for the local one.
    ConfigUtil util = new ConfigUtil(conf, true);
    assertEquals("/sfsroot/editlog", conf.get("fgc.editlogs.dir"));
    assertEquals("/var/ns/editlog", conf.get("fgc.editlogs.local.dir"));
    // "/m/a" lies under "/m", so only the outer path is kept.
    assertArrayEquals(new String[] { "/m" }, util.getMonitorPath());

    // An fgc.editlogs.dir already set is not overwritten by init.
    conf.set("fgc.editlogs.dir", "/own");
    new ConfigUtil(conf, true);
    assertEquals("/own", conf.get("fgc.editlogs.dir"));
  }

  @Test
  public void sizesFollowTheBlockSizeAndShippedDefaultsLoad() throws IOException {
    Configuration conf = new Configuration(false);
    // With a 1024 block size and 4096 in the threshold key, the small file threshold comes out as
    // 1024 and the merged file size as 4096.
    conf.setLong("dfs.blocksize", 1024);
    conf.setLong("smallfs.small.file.size.threshold", 4096);
    ConfigUtil util = new ConfigUtil(conf);
    assertEquals(1024, util.getSFileSizeThreshold());
    assertEquals(4096, util.getMergedFileSize());

    // Shipped defaults: monitor path /smallfs_monitor, service address localhost:12580, list limit
    // 1000.
    ConfigUtil defaults = new ConfigUtil(new SmallFSConfiguration());
    assertArrayEquals(new String[] { "/smallfs_monitor" }, defaults.getMonitorPath());
    assertEquals(new InetSocketAddress("localhost", 12580), defaults.getInetSocketAddress());
    assertEquals(1000, defaults.getMaxLimitForList());
  }
}
