/*
 * Checks HDFS health by tracing two steps. First it asks the namenode for a storage report on
 * every datanode. Then it opens an RPC proxy to each reported datanode and fetches that node's
 * local info. Each call runs inside an always-sampled htrace span, which a pretty-print receiver
 * registered in run prints. A namenode failure ends the run with an exception, while a failure on
 * one datanode is only logged.
 */
package com.huawei.datasight.hadoop;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.shell.trace.impl.PrettyPrintSpanReceiver;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.protocol.ClientDatanodeProtocol;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.DatanodeLocalInfo;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.server.protocol.DatanodeStorageReport;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.tracing.SpanReceiverHost;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.htrace.Sampler;
import org.apache.htrace.Trace;
import org.apache.htrace.TraceScope;

public final class HealthCheckTool extends Configured implements Tool
{
  private HealthCheckTool(Configuration conf)
  {
    setConf(conf);
  }
  private static final Log LOG = LogFactory.getLog(HealthCheckTool.class);

  /**
   * The span is closed in finally, so it ends whether the report call returns or throws.
   */
  protected static DatanodeStorageReport[] traceNN(DistributedFileSystem fs)
      throws IOException
  {
    TraceScope ts = Trace.startSpan("Get datanode report from namenode",
        Sampler.ALWAYS);
    DatanodeStorageReport []reports = null;
    try {
      reports = fs.getClient().getDatanodeStorageReport(
          HdfsConstants.DatanodeReportType.ALL);
    } catch (IOException e) {
      LOG.error("Error : " + e);
      // The failure reaches run, so the health check does not exit with 0.
      throw e;
    } finally {
      ts.close();
    }
    return reports;
  }

  protected static void traceDN(DatanodeStorageReport [] rpts, Configuration conf)
  {
    // Null reports leave nothing to contact, so no datanode span is opened.
    if(rpts == null) {
      LOG.info("No valid datanode exists.");
      return;
    }
    LOG.info("There is(are) "+rpts.length+" datanode(s).");
    TraceScope ts = null;
    // Each datanode gets its own span and proxy, so a failure on one is logged and the loop moves
    // on to the next.
    for(DatanodeStorageReport rpt: rpts) {
      ClientDatanodeProtocol clientDatanodeProtocolProxy = null;
      try {
        ts = Trace.startSpan("DataNode:" +
            rpt.getDatanodeInfo().getHostName(), Sampler.ALWAYS);
        DatanodeID di = rpt.getDatanodeInfo();
        // 60 second socket timeout, connect by IP rather than hostname
        clientDatanodeProtocolProxy =
            DFSUtil.createClientDatanodeProtocolProxy(di, conf, 60000,
                false);
        DatanodeLocalInfo datanodeInfo =
            clientDatanodeProtocolProxy.getDatanodeInfo();
        LOG.debug(datanodeInfo.getDatanodeLocalReport());
      } catch (IOException ioe) {
        LOG.error("Datanode connect failed.", ioe);
      } finally {
        ts.close();
        // The proxy stays null when its creation threw, so only a proxy that was actually opened
        // is stopped.
        if (clientDatanodeProtocolProxy != null) {
          RPC.stopProxy(clientDatanodeProtocolProxy);
        }
      }
    }
  }

  public static void main(String[] argv) throws Exception
  {
    HealthCheckTool admin =
      new HealthCheckTool(new HdfsConfiguration());
    // ToolRunner applies generic command-line options to the configuration before calling run, and
    // run's result becomes the exit code.
    int res = ToolRunner.run(admin, argv);
    System.exit(res);
  }

  @Override
  public int run(String []args) throws Exception
  {
    Configuration conf = getConf();
    PrettyPrintSpanReceiver prettyPrintSpanReceiver =
        new PrettyPrintSpanReceiver();
    SpanReceiverHost host = SpanReceiverHost.get(conf, "");
    Trace.addReceiver(prettyPrintSpanReceiver);
    try {
      // The cast needs the default filesystem to be HDFS; any other filesystem type throws
      // ClassCastException here.
      FileSystem fs = FileSystem.get(conf);
      DatanodeStorageReport[] reports = traceNN(((DistributedFileSystem)fs));
      traceDN(reports, conf);
    } finally {
      // The receivers are closed even when traceNN throws.
      host.closeReceivers();
      prettyPrintSpanReceiver.close();
    }
    // Zero is reached only when no exception escaped the health check.
    return 0;
  }
}
