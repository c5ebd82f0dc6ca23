/*
 * Runs the health check tool against an in-process HDFS cluster of two datanodes and checks what
 * it prints, and that a namenode nobody listens on makes it throw a connection error. The cluster
 * is built once for the class and shut down after it; runTool builds the tool through reflection,
 * runs it with ToolRunner, captures standard output and expects exit code 0.
 */
package com.huawei.datasight.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.ConnectException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HealthCheckToolTest {
  private static MiniDFSCluster cluster;

  @BeforeClass
  public static void startCluster() throws Exception {
    Configuration conf = new HdfsConfiguration();
    // MiniDFSCluster keeps its namenode and datanode storage under this base dir; being relative,
    // it lands under the working directory.
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, "target/minidfs");
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(2).build();
    // waitActive blocks until the namenode and both datanodes are up, so traceNN below sees two
    // datanodes.
    cluster.waitActive();
  }

  @AfterClass
  public static void stopCluster() {
    // Null when build() threw in startCluster, so shutdown is skipped.
    if (cluster != null) {
      cluster.shutdown();
    }
  }

  private static Tool newTool(Configuration conf) throws Exception {
    // The Configuration constructor is not public, hence setAccessible.
    Constructor<HealthCheckTool> c = HealthCheckTool.class.getDeclaredConstructor(Configuration.class);
    c.setAccessible(true);
    return c.newInstance(conf);
  }

  private static String runTool(Configuration conf, String... args) throws Exception {
    // System.out is swapped for a buffer and put back in finally, so a failed assertion or
    // exception does not leave later tests printing into the buffer.
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      assertEquals(0, ToolRunner.run(newTool(conf), args));
    } finally {
      System.setOut(old);
    }
    return out.toString();
  }

  @Test
  public void reportsEveryDatanodeAndPrintsTheSpans() throws Exception {
    DistributedFileSystem fs = cluster.getFileSystem();
    // traceNN returns one entry per datanode of the cluster: 2.
    assertEquals(2, HealthCheckTool.traceNN(fs).length);

    String printed = runTool(new HdfsConfiguration(), "-fs", fs.getUri().toString());
    assertTrue(printed, printed.contains("Get datanode report from namenode"));
    // Limit -1 keeps trailing empty pieces, so pieces minus one counts markers even when one ends
    // the text: "x[span] DataNode:a[span] DataNode:" splits into 3 pieces, giving 2.
    int datanodeSpans = printed.split("\\[span\\] DataNode:", -1).length - 1;
    assertEquals(printed, 2, datanodeSpans);
    // (?s) lets . match line breaks, so the duration line is found anywhere in the multi-line
    // output.
    assertTrue(printed, printed.matches("(?s).*duration: \\d+ ms.*"));
  }

  @Test
  public void unreachableNamenodeFailsTheCheck() throws Exception {
    Configuration conf = new HdfsConfiguration();
    // With no connect retries, dialing port 1 fails at once instead of retrying.
    conf.setInt("ipc.client.connect.max.retries", 0);
    conf.setInt("ipc.client.connect.max.retries.on.timeouts", 0);
    // Drops cached FileSystem instances so the tool builds a new client from this conf.
    FileSystem.closeAll();
    try {
      runTool(conf, "-fs", "hdfs://localhost:1");
      fail("a namenode that can't be reached must not pass the check");
    } catch (ConnectException expected) {
    }
  }
}
