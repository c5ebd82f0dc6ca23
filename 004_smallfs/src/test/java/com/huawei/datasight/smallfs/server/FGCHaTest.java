/*
 * Runs high-availability scenarios against one ZooKeeper server started in-process once for the
 * class, whose quorum string every controller and helper connection uses. Each test builds
 * controllers through the factory and, where needed, RPC servers over separate namespace
 * directories, then waits on listener callbacks and polled controller state rather than fixed
 * sleeps. The per-test lists record what was started so that stopServers can stop servers, close
 * controllers and then delete /fgc recursively, so that each test starts with no lock or session
 * nodes. staleJob writes the nodes a dead active would leave, and hasStaleSession reports whether
 * the new active has removed them.
 */
package com.huawei.datasight.smallfs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.datasight.smallfs.client.FGCRPCClient;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.server.ha.FGCAbstractController;
import com.huawei.datasight.smallfs.server.ha.FGCControllerFactory;
import com.huawei.datasight.smallfs.server.ha.FGCControllerListener;
import com.huawei.datasight.smallfs.server.ha.FGCServiceState;
import com.huawei.datasight.smallfs.server.ha.FGCZKControllerImpl;
import com.huawei.datasight.smallfs.tools.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * High availability through one in-process ZooKeeper: the lock decides ACTIVE and STANDBY, closing
 * the active promotes the standby, the HA client follows the active RPC server, and a job left in
 * ZooKeeper by a dead active is handed to the resume listener (or skipped when no such job exists).
 */
public class FGCHaTest {

    /**
     * Absolute and deleted at class start, so ZooKeeper data and namespace folders from an earlier
     * run cannot affect this one.
     */
    private static final File BASE = new File("target/fgc-ha-test").getAbsoluteFile();

    private static ServerCnxnFactory zkFactory;

    private static String quorum;

    private final List<FGCAbstractController> controllers = new ArrayList<FGCAbstractController>();

    private final List<FGCRPCServer> rpcServers = new ArrayList<FGCRPCServer>();

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        FileUtils.deleteDirectory(BASE);
        File dir = new File(BASE, "zk");
        // Port 0 makes the OS pick a free client port, and 100 caps concurrent client connections.
        zkFactory = ServerCnxnFactory.createFactory(0, 100);
        // The same folder holds snapshots and transaction logs, and the tick time is 2000 ms.
        zkFactory.startup(new ZooKeeperServer(dir, dir, 2000));
        // Read only after startup, because getLocalPort reports the port actually bound from the 0
        // requested above.
        quorum = "localhost:" + zkFactory.getLocalPort();
    }

    @AfterClass
    public static void stopZooKeeper() {
        if (zkFactory != null) {
            zkFactory.shutdown();
        }
    }

    @After
    public void stopServers() throws Exception {
        // RPC servers stop first and then controllers close, which ends their sessions. Only after
        // that are the leftover nodes under /fgc removed.
        for (FGCRPCServer s : rpcServers) {
            s.stop();
        }
        for (FGCAbstractController c : controllers) {
            c.close();
        }
        ZooKeeper zk = connect();
        try {
            // A test may end without any /fgc node, so the recursive delete runs only when the
            // node exists.
            if (zk.exists("/fgc", false) != null) {
                ZKUtil.deleteRecursive(zk, "/fgc");
            }
        } finally {
            zk.close();
        }
    }

    /** What the server's listener is told by its controller. */
    static class Events implements FGCControllerListener {
        /**
         * Synchronized because stateChange may run on a controller thread while the test thread
         * reads the list.
         */
        final List<String> changes = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Keeps the last non-null info map, so it stays null when no transition carried job
         * details.
         */
        volatile Map<String, Object> info;
        final CountDownLatch active = new CountDownLatch(1);

        @Override
        public void stateChange(FGCServiceState previous, FGCServiceState current,
                Map<String, Object> info) {
            // Each transition is stored as "previous>current", for example
            // "PASSIVE_ACTIVE>ACTIVE". The tests compare the whole list's toString.
            changes.add(previous + ">" + current);
            if (info != null) {
                this.info = info;
            }
        }

        @Override
        public void becomeActive() {
            // With a count of one, the first becomeActive releases every waiter and any later call
            // has no effect.
            active.countDown();
        }
    }

    private Configuration conf(String name) {
        Configuration c = new Configuration();
        c.set("fgc.zookeeper.quorum", quorum);
        c.setInt("fgc.zookeeper.timeout", 5000);
        c.set("fgc.services", "localhost:1,localhost:2");
        // Each name gets its own folder under BASE, so two controllers or servers in one test
        // never share an index.
        c.set("fgcservice.sfs.namespace.dir", new File(BASE, name).getPath());
        // Port 0 lets the RPC server bind any free port. rpcServer() reads the real port back from
        // the listener.
        c.setInt("fgcservice.rpc.server.bind.port", 0);
        return c;
    }

    private FGCAbstractController controller(Configuration c, Events events) {
        FGCAbstractController controller = FGCControllerFactory.createFGCController(c, events);
        // Guards that this configuration, with a quorum set, yields the ZooKeeper-backed
        // controller and not another kind.
        assertTrue(controller instanceof FGCZKControllerImpl);
        controllers.add(controller);
        // The controller may not hold its final state when run returns, so callers wait on events
        // or poll the state.
        controller.run();
        return controller;
    }

    /** An RPC server over its own namespace holding one merged file, as a server starts it. */
    private int rpcServer(Configuration c, FGCAbstractController controller, String file)
            throws Exception {
        FGCNameSpace ns = new FGCNameSpace(c, null);
        // The constructor arguments are path, length and offset, as t07CheckpointReplaysEditLogs
        // in FGCServerJobsTest confirms. Here that is 5 bytes at offset 0, and only this server's
        // namespace knows the file.
        ns.batchWrite(Collections.singletonMap(file, new FileIndexMeta("/m/d/.sfs/big.0", 5, 0)));
        FGCRPCServer server = new FGCRPCServer(c, ns, controller);
        rpcServers.add(server);
        server.start();
        // Needed because the bind port was 0. The client list is built from these ports.
        return server.getFgcRPCServer().getListenerAddress().getPort();
    }

    /**
     * Polls every 50 ms and fails with "timed out" once 30 s have passed without the condition
     * holding.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static ZooKeeper connect() throws Exception {
        final CountDownLatch connected = new CountDownLatch(1);
        // The constructor returns before the session is connected, so the latch waits up to 10 s
        // for SyncConnected before the handle is used.
        ZooKeeper zk = new ZooKeeper(quorum, 5000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        return zk;
    }

    @Test
    public void oneActiveOneStandbyAndTheClientFollowsTheActive() throws Exception {
        Events eventsA = new Events();
        Configuration confA = conf("a");
        FGCAbstractController a = controller(confA, eventsA);
        // A is alone and takes the lock. The state is polled afterwards as well, since
        // becomeActive may fire before getControllerState reports ACTIVE.
        assertTrue(eventsA.active.await(20, TimeUnit.SECONDS));
        waitFor(() -> a.getControllerState() == FGCServiceState.ACTIVE);

        Events eventsB = new Events();
        Configuration confB = conf("b");
        FGCAbstractController b = controller(confB, eventsB);
        // A holds the lock, so B must not become active within one second and must report STANDBY.
        assertFalse(eventsB.active.await(1, TimeUnit.SECONDS));
        assertEquals(FGCServiceState.STANDBY, b.getControllerState());
        assertFalse(b.isActive());

        int portA = rpcServer(confA, a, "/m/d/onA");
        int portB = rpcServer(confB, b, "/m/d/onB");
        Configuration clientConf = new Configuration();
        // The standby first: its StandbyException must make the client fail over to the active.
        clientConf.set("fgc.services", "localhost:" + portB + ",localhost:" + portA);
        // With zero connect retries, a refused connection to the stopped server fails over
        // straight away instead of retrying.
        clientConf.setInt("ipc.client.connect.max.retries", 0);
        FGCRPCClient client = new FGCRPCClient(clientConf);
        try {
            // Each namespace holds only its own file, so "/m/d/onA" being merged shows that A, not
            // B, answered.
            assertTrue(client.getFileMetaStatus("/m/d/onA").isMerged());
            assertFalse(client.getFileMetaStatus("/m/d/onB").isMerged());

            // The active goes away: its lock node goes with its session and the standby takes it.
            rpcServers.remove(0).stop();
            a.close();
            assertTrue(eventsB.active.await(20, TimeUnit.SECONDS));
            waitFor(() -> b.getControllerState() == FGCServiceState.ACTIVE);
            // B's listener saw exactly one transition, with no PASSIVE_ACTIVE step, because no
            // stale job existed.
            assertEquals("[ACTIVE>ACTIVE]", eventsB.changes.toString());

            // The refused connection makes the client fail over to the new active.
            assertTrue(client.getFileMetaStatus("/m/d/onB").isMerged());
            // The file known only to the stopped A now reads as not merged, which shows that B
            // served the request.
            assertFalse(client.getFileMetaStatus("/m/d/onA").isMerged());
        } finally {
            client.close();
        }
    }

    @Test
    public void jobOfTheDeadActiveIsResumedOrSkipped() throws Exception {
        // A job that ran and succeeded on the local runner, known to the server's job client.
        JobConf job = new JobConf();
        // Local filesystem, local runner and a temporary folder under BASE let a real job run and
        // finish inside the test JVM.
        job.set("fs.defaultFS", "file:///");
        job.set("mapreduce.framework.name", "local");
        job.set("hadoop.tmp.dir", new File(BASE, "mr").getPath());
        File in = new File(BASE, "in");
        // The input folder is empty and there are no reducers, so the job finishes quickly and
        // successfully.
        assertTrue(in.mkdirs());
        FileInputFormat.setInputPaths(job, new Path(in.toURI()));
        FileOutputFormat.setOutputPath(job, new Path(new File(BASE, "out").toURI()));
        job.setNumReduceTasks(0);
        JobClient jobClient = new JobClient(job);
        RunningJob run = jobClient.submitJob(job);
        run.waitForCompletion();
        assertTrue(run.isSuccessful());
        // Makes the server-side job lookup use this job client, which knows the finished local
        // job. It is reset in finally so later tests do not see it.
        FGCServiceHelper.client = jobClient;
        try {
            // A job id nobody knows (the dead server ran it in its own process): the new active
            // goes on without a resume.
            staleJob("job_local42_0001");
            Events skipped = new Events();
            FGCAbstractController first = controller(conf("c"), skipped);
            waitFor(() -> first.getControllerState() == FGCServiceState.ACTIVE);
            // The new active deletes the stale session. Waiting for that ensures the failover
            // handling has finished before the listener is checked.
            waitFor(() -> !hasStaleSession());
            // An unknown job id produced no info and no PASSIVE_ACTIVE step.
            assertNull(skipped.info);
            assertEquals("[ACTIVE>ACTIVE]", skipped.changes.toString());
            // Closing releases the lock so that the second controller can become active.
            first.close();

            // A finished job: PASSIVE_ACTIVE hands it to the listener to resume, then ACTIVE.
            String jobID = run.getID().toString();
            // Passes only because the first controller removed /fgc/session/1; create would throw
            // if that node still existed.
            staleJob(jobID);
            Events resumed = new Events();
            FGCAbstractController second = controller(conf("d"), resumed);
            waitFor(() -> second.getControllerState() == FGCServiceState.ACTIVE);
            // The second listener saw two transitions, the second from PASSIVE_ACTIVE, in which
            // the job was handed over for resume.
            assertEquals("[ACTIVE>ACTIVE, PASSIVE_ACTIVE>ACTIVE]", resumed.changes.toString());
            // The id comes from the fire node's name, while name and start time come from its
            // "<name>#1234" data split at '#'.
            assertEquals(jobID, resumed.info.get("JOB_ID"));
            assertEquals(ServiceTypesConstants.MERGE_DESC, resumed.info.get("JOB_NAME"));
            assertEquals("1234", resumed.info.get("JOB_START_TIME"));
            assertFalse(hasStaleSession());
            // becomeActive also arrives after the resume, so the latch is already open.
            assertTrue(resumed.active.await(1, TimeUnit.SECONDS));
        } finally {
            FGCServiceHelper.client = null;
        }
    }

    /** What a dead active leaves: its session, a scheduler fire, and the MapReduce job under it. */
    private static void staleJob(String jobID) throws Exception {
        ZooKeeper zk = connect();
        try {
            // Parents are created only when absent, since an earlier call may have left them. They
            // are persistent, so they outlive this short session.
            for (String path : new String[] { "/fgc", "/fgc/session" }) {
                if (zk.exists(path, false) == null) {
                    zk.create(path, new byte[0], Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                }
            }
            // Persistent, so it stays after this helper's session closes, just as a dead server's
            // nodes would.
            zk.create("/fgc/session/1", new byte[0], Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            zk.create("/fgc/session/1/fire", new byte[0], Ids.OPEN_ACL_UNSAFE,
                    CreateMode.PERSISTENT);
            // The node name is the job id and its data is "<job name>#<start time>", with 1234 as
            // the start time checked above.
            zk.create("/fgc/session/1/fire/" + jobID,
                    StringHelper.toBytes(ServiceTypesConstants.MERGE_DESC + "#1234"),
                    Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } finally {
            zk.close();
        }
    }

    private static boolean hasStaleSession() {
        try {
            ZooKeeper zk = connect();
            try {
                return zk.exists("/fgc/session/1", false) != null;
            } finally {
                zk.close();
            }
        } catch (Exception e) {
            // Wrapped as an unchecked error so the method can be used inside the BooleanSupplier
            // passed to waitFor.
            throw new AssertionError(e);
        }
    }
}
