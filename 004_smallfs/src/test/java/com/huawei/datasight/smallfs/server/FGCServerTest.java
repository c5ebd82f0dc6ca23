package com.huawei.datasight.smallfs.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.datasight.smallfs.SmallFSException;
import com.huawei.datasight.smallfs.client.FGCRPCStatusClient;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.server.ha.FGCDisabledController;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.TriggerBuilder;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;

/**
 * The server side joins on one in-process HDFS: an index entry served by FGCRPCServer and read
 * through sfs://, format, the status text, and failover resume.
 */
public class FGCServerTest {

    private static final File BASE = new File("target/fgc-server-test").getAbsoluteFile();

    private static MiniDFSCluster cluster;

    private static DistributedFileSystem dfs;

    private static FGCRPCServer rpcServer;

    private static Configuration conf;

    private static int rpcPort;

    @BeforeClass
    public static void setUp() throws Exception {
        FileUtils.deleteDirectory(BASE);
        Configuration hdfsConf = new Configuration();
        hdfsConf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(BASE, "dfs").getPath());
        cluster = new MiniDFSCluster.Builder(hdfsConf).numDataNodes(1).build();
        dfs = cluster.getFileSystem();
        // The served namespace uses "ns", with local folder BASE/ns and HDFS root /sfsroot-ns.
        conf = serverConf("ns");
        // Bind port 0 picks a free port. The real port is read from the listener and then written
        // into fgc.services.
        conf.setInt("fgcservice.rpc.server.bind.port", 0);
        FGCNameSpace ns = new FGCNameSpace(conf, dfs);
        rpcServer = new FGCRPCServer(conf, ns, new FGCDisabledController(conf, null));
        rpcServer.start();
        rpcPort = rpcServer.getFgcRPCServer().getListenerAddress().getPort();
        conf.set("fgc.services", "localhost:" + rpcPort);
    }

    private static Configuration serverConf(String nsName) {
        // Starts from the cluster's configuration so that paths resolve against the
        // MiniDFSCluster.
        Configuration c = new Configuration(cluster.getConfiguration(0));
        c.set("fgcservice.sfs.namespace.dir", new File(BASE, nsName).getPath());
        c.set("fgcservice.root.dir", "/sfsroot-" + nsName);
        c.set("smallfs.monitor.path", "/monitor");
        return c;
    }

    @AfterClass
    public static void tearDown() {
        if (rpcServer != null) {
            rpcServer.stop();
        }
        if (cluster != null) {
            cluster.shutdown();
        }
    }

    @Test
    public void mergedSmallFileReadsThroughSfs() throws Exception {
        // The big file is "HEAD", then 16 data bytes, then "TAIL". The entry's 16 bytes at offset
        // 4 make a.txt read as "0123456789abcdef".
        byte[] big = "HEAD0123456789abcdefTAIL".getBytes(StandardCharsets.UTF_8);
        try (FSDataOutputStream out = dfs.create(new Path("/monitor/.sfs/big.1"))) {
            out.write(big);
        }
        new FGCNameSpace(conf, dfs).batchWrite(Collections.singletonMap("/monitor/a.txt",
                new FileIndexMeta("/monitor/.sfs/big.1", 16, 4)));

        // The sfs scheme with the NameNode port, so the client resolves files through the index
        // served above.
        URI sfs = URI.create("sfs://localhost:" + cluster.getNameNodePort());
        try (FileSystem fs = FileSystem.newInstance(sfs, conf);
                FSDataInputStream in = fs.open(new Path("/monitor/a.txt"))) {
            byte[] all = new byte[16];
            in.readFully(all);
            assertEquals("0123456789abcdef", new String(all, StandardCharsets.UTF_8));
            // At 16 the small file has ended. Reads return -1 instead of reaching "TAIL".
            assertEquals(16, in.getPos());
            assertEquals(-1, in.read());
            assertEquals(-1, in.read(new byte[8], 0, 8));

            // Position 10 in "0123456789abcdef" holds 'a'.
            in.seek(10);
            assertEquals('a', in.read());
            assertEquals(11, in.getPos());

            byte[] buf = new byte[10];
            // Asking for 10 bytes at 12 returns only 4 ("cdef"), because the read is clipped at
            // the small file's end, 16.
            assertEquals(4, in.read(12, buf, 0, 10));
            assertEquals("cdef", new String(buf, 0, 4, StandardCharsets.UTF_8));
            assertEquals(-1, in.read(16, buf, 0, 10));
            byte[] two = new byte[2];
            in.readFully(0, two);
            assertArrayEquals("01".getBytes(StandardCharsets.UTF_8), two);
            assertEquals("a positioned read keeps the position", 11, in.getPos());
            try {
                // 14 + 4 = 18 passes the 16-byte end, so readFully must throw EOFException.
                in.readFully(14, new byte[4]);
                fail("read past the small file's end");
            } catch (EOFException expected) {
            }

            // Seeking to exactly the end is allowed and reads -1, while 17 throws EOFException.
            in.seek(16);
            assertEquals(-1, in.read());
            try {
                in.seek(17);
                fail("seek past the small file's end");
            } catch (EOFException expected) {
            }
        }
    }

    @Test
    public void formatLeavesMarkerAndClearsWorkingFolders() throws Exception {
        Configuration c = serverConf("fmt");
        Path root = new Path("/sfsroot-fmt");
        // HDFS working folders, a backup and a local edit log are created first, so the test can
        // check which ones format removes and which it keeps.
        dfs.mkdirs(new Path(root, "editlog/1.host.active"));
        dfs.mkdirs(new Path(root, "merge/input"));
        dfs.mkdirs(new Path(root, "deletelog"));
        dfs.create(new Path(root, "index/backup.hw")).close();
        File localEditLog = new File(BASE, "fmt/editlog/1.active");
        FileUtils.writeStringToFile(localEditLog, "x", StandardCharsets.UTF_8);

        FGCNameSpace ns = new FGCNameSpace(c, dfs);
        ns.batchWrite(Collections.singletonMap("/monitor/old.txt",
                new FileIndexMeta("/monitor/.sfs/big.0", 1, 0)));
        FGCConsistencyChecker checker = new FGCConsistencyChecker(c);
        assertTrue(new File(BASE, "fmt/index").isDirectory());
        // Writing entries creates the index folder but not the format marker.
        assertFalse("index folder alone is not formatted", checker.isFormattedIndexFolder());

        FGCFormatter.formatIndexFolder(c);

        assertTrue(checker.isFormattedIndexFolder());
        // Format also drops the index entries written above.
        assertFalse("old index entries are gone", ns.isDir("/monitor"));
        assertFalse(localEditLog.getParentFile().exists());
        assertFalse(dfs.exists(new Path(root, "editlog")));
        assertFalse(dfs.exists(new Path(root, "merge")));
        assertFalse(dfs.exists(new Path(root, "deletelog")));
        assertTrue("backups are kept", dfs.exists(new Path(root, "index/backup.hw")));
    }

    @Test
    public void statusClientPrintsStateFromGetMeta() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            FGCRPCStatusClient.main(new String[] { "localhost:" + rpcPort });
        } finally {
            System.setOut(old);
        }
        // trim removes the line ending the status client prints.
        assertEquals("Current state :ACTIVE",
                new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim());
    }

    @Test
    public void failoverResumesTheServiceNamedByTheJob() throws Exception {
        final List<String> resumed = new ArrayList<String>();
        // Clears the registered services so the stubs below replace them. The reset in finally
        // keeps the stubs from reaching later tests.
        ServiceFactory.reset();
        try {
            for (final String type : new String[] { ServiceTypesConstants.MERGE,
                    ServiceTypesConstants.DELETE }) {
                ServiceFactory.register(type, new Service() {
                    @Override
                    public void run() {
                    }

                    @Override
                    public void resume(String jobID, Map<String, Object> info) {
                        // Records the type, job id and start time, so the assertion shows which
                        // service received which job.
                        resumed.add(type + " " + jobID + " " + info.get("JOB_START_TIME"));
                    }
                });
            }
            FGCFailoverJobExecutor failover = new FGCFailoverJobExecutor();
            // JOB_NAME chooses the service: DELETE_DESC goes to DELETE and MERGE_DESC to MERGE,
            // and resume calls keep their order.
            failover.resume(info(ServiceTypesConstants.DELETE_DESC, "job_local_2"));
            failover.resume(info(ServiceTypesConstants.MERGE_DESC, "job_local_1"));
            assertEquals("[DELETE job_local_2 42, MERGE job_local_1 42]", resumed.toString());
            try {
                // An unknown name throws SmallFSException naming the job id, and no service is
                // resumed.
                failover.resume(info("some other job", "job_local_3"));
                fail("an unknown job name must not resume anything");
            } catch (SmallFSException expected) {
                assertTrue(expected.getMessage().contains("job_local_3"));
            }
            assertEquals(2, resumed.size());
        } finally {
            ServiceFactory.reset();
        }
    }

    @Test
    public void cycleStopsAtAServiceThatNeverSucceeds() throws Exception {
        final List<String> ran = new ArrayList<String>();
        // Never sets SUCCESS, so every attempt counts as a failure.
        Service returnsWithoutSuccess = new Service() {
            @Override
            public void run() {
                ran.add("first");
            }

            @Override
            public void resume(String jobID, Map<String, Object> info) {
            }
        };
        Service second = new Service() {
            @Override
            public void run() {
                ran.add("second");
                setServiceState(ServiceState.SUCCESS);
            }

            @Override
            public void resume(String jobID, Map<String, Object> info) {
            }
        };
        Configuration c = new Configuration(conf);
        // A retry count of 1 gives two attempts of the first service. The second service never
        // runs.
        c.setInt("smallfs.service.retry.count", 1);
        JobDataMap data = new JobDataMap();
        // The services run in array order, together with the configuration, loop count, sleep,
        // lock and controller this test supplies.
        data.put("service", new Service[] { returnsWithoutSuccess, second });
        data.put("configure", c);
        data.put("loop", 1);
        data.put("sleep", 1L);
        data.put("lock", new ReentrantLock());
        data.put("fgccontroller", new FGCDisabledController(c, null));
        JobDetail job = JobBuilder.newJob(FGCScheduleJobExecutor.ServiceRunJob.class)
                .setJobData(data).build();
        OperableTrigger trigger = (OperableTrigger) TriggerBuilder.newTrigger().forJob(job).build();

        // Executes the job directly, with no scheduler, through a context built from a fired
        // bundle.
        new FGCScheduleJobExecutor.ServiceRunJob().execute(new JobExecutionContextImpl(null,
                new TriggerFiredBundle(job, trigger, null, false, null, null, null, null), null));

        assertEquals("both attempts, then the cycle stops", "[first, first]", ran.toString());
        // The loop value in the job data is still 1 after the stopped cycle.
        assertEquals(1, job.getJobDataMap().getInt("loop"));
    }

    /**
     * Each call uses the same start time, "42", which the failover test expects in every resumed
     * entry.
     */
    private static Map<String, Object> info(String jobName, String jobID) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("JOB_NAME", jobName);
        info.put("JOB_ID", jobID);
        info.put("JOB_START_TIME", "42");
        return info;
    }
}
