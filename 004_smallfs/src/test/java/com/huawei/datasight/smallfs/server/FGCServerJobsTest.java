/*
 * Drives the whole server through static entry points. FGCService.createFGCService starts, formats
 * or refuses to start the service, and the tests then reach it through the RPC client created in
 * t03 and the static job control. setUp builds the single configuration every test shares: fixed
 * RPC port, HDFS root /sfs, monitored path /smallfs_monitor, and crons that never fire. runCycle
 * therefore triggers each cycle itself and polls service states. System exit is disabled so that
 * the disk checker's stop in t10 becomes a recorded exception instead of ending the JVM. Later
 * tests read index entries and big files left by earlier ones, so changing one test can shift the
 * expected numbers in the ones after it.
 */
package com.huawei.datasight.smallfs.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.datasight.smallfs.client.FGCRPCClient;
import com.huawei.datasight.smallfs.client.FGCRPCStatusClient;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.meta.FileMetaStatus;
import com.huawei.datasight.smallfs.security.SFSDelegationTokenIdentifier;
import com.huawei.datasight.smallfs.server.ha.FGCCheckpointImpl;
import com.huawei.datasight.smallfs.server.ha.FGCCheckpointService;
import com.huawei.datasight.smallfs.server.ha.FGCDisabledController;
import com.huawei.datasight.smallfs.server.ha.FGCEditLogger;
import com.huawei.datasight.smallfs.server.ha.FGCOperation;
import com.huawei.datasight.smallfs.server.ha.FGCServiceState;
import com.huawei.datasight.smallfs.tools.FSHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.ExitUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The FGC server's jobs on one MiniDFSCluster with the local job runner, in the order a user meets
 * them: start refused before format, format, start, merge cycle, delete and compaction, cleanup
 * cycle, checkpoint, backup/bootstrap, RPC error paths, and the stop on a lost index folder. The
 * server's state is static, so the methods run in name order and build on one another.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FGCServerJobsTest {

	/**
	 * Lies under the monitored path set in setUp, so the merge cycle picks up the small files
	 * written here.
	 */
	private static final String DIR = "/smallfs_monitor/d1";

	/** Never fires: the tests trigger the cycles themselves, as the cron would. */
	private static final String NEVER = "0 0 0 1 1 ? 2099";

	/**
	 * With a 100-byte merged size, 20+30+40=90 fits and adding 50 would pass 100. The big files
	 * are therefore f0..f2 at offsets 0, 20, 50, and f3, f4 at 0, 50.
	 */
	private static final int[] SIZES = { 20, 30, 40, 50, 50 };

	/** Edit-log records that take the writer thread well over sync's one-second sleep. */
	private static final int BACKLOG = 300000;

	/**
	 * Static because JUnit creates a new instance for each method, while the cluster and server
	 * must live across all of them.
	 */
	private static MiniDFSCluster cluster;
	private static DistributedFileSystem fs;
	private static Configuration conf;
	private static File base;
	private static int port;
	private static FGCRPCClient rpc;

	@BeforeClass
	public static void setUp() throws Exception {
		// From here on, System.exit calls throw ExitException and the first one is kept for t10 to
		// inspect.
		ExitUtil.disableSystemExit();
		// Static service and checkpoint singletons may hold state from another test class in the
		// same JVM.
		ServiceFactory.reset();
		FGCCheckpointService.resetInstance();
		base = Files.createTempDirectory("fgc-jobs").toFile();
		conf = new HdfsConfiguration();
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(base, "dfs").getPath());
		cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
		fs = cluster.getFileSystem();
		conf.set("fs.defaultFS", fs.getUri().toString());
		// A concrete port is picked before the server starts, because both fgc.services and
		// listening() need it in advance.
		port = freePort();
		conf.set("fgcservice.sfs.namespace.dir", new File(base, "ns").getPath());
		conf.set("fgcservice.tmp.dir", new File(base, "tmp").getPath());
		conf.set("fgcservice.root.dir", "/sfs");
		conf.set("smallfs.monitor.path", "/smallfs_monitor");
		conf.setInt("fgcservice.rpc.server.bind.port", port);
		conf.set("fgc.services", "localhost:" + port);
		conf.set("smallfs.fgcservice.cron.expression", NEVER);
		conf.set("smallfs.cleanup.cron.expression", NEVER);
		// The big-file size bound behind the offset arithmetic in t04 and t05.
		conf.setLong("smallfs.merged.file.size", 100);
		conf.setInt("smallfs.service.retry.count", 0);
		conf.setLong("smallfs.service.sleep.timeinmillis", 10);
		// A 200 ms disk check interval lets t10 see the server stop quickly after the index folder
		// is deleted.
		conf.setInt("fgc.disk.checker.interval", 200);
		conf.set("mapreduce.framework.name", "local");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (rpc != null) {
			rpc.close();
		}
		try {
			// Inside try so that the exit record is cleared and the cluster shut down even if the
			// service shutdown throws.
			FGCServiceCollection.shutdown(false);
		} finally {
			ExitUtil.resetFirstExitException();
			if (cluster != null) {
				cluster.shutdown();
			}
			FileUtils.deleteQuietly(base);
		}
	}

	@Test
	public void t01StartUnformattedIsRefusedAndBootstrapFindsNoBackup() throws Exception {
		// Nothing has been formatted yet, so startup stops before the RPC server exists and
		// nothing listens on the port.
		FGCService.createFGCService(new String[0], conf);
		assertFalse(FGCService.consistencyChecker.isFormattedIndexFolder());
		assertNull(FGCServiceCollection.rpcServer);
		assertFalse(listening());

		// No backup exists in HDFS yet; t08 exports the first one.
		assertFalse(new FGCNameSpace(conf, fs).importMeta());
	}

	@Test
	public void t02Format() throws Exception {
		// A leftover folder inside the local index and an HDFS working folder, so the test can
		// check that format removes both.
		File stale = new File(base, "ns/index/sfs-stale");
		assertTrue(stale.mkdirs());
		fs.mkdirs(new Path("/sfs/merge/input"));

		FGCService.createFGCService(new String[] { "format" }, conf);

		assertTrue(new FGCConsistencyChecker(conf).isFormattedIndexFolder());
		assertFalse(stale.exists());
		assertFalse(fs.exists(new Path("/sfs/merge")));
	}

	@Test
	public void t03StartServesRpcAndStatus() throws Exception {
		FGCService.createFGCService(new String[0], conf);
		assertTrue(listening());
		rpc = new FGCRPCClient(conf);
		// getMeta returns a status text that includes the host state.
		assertTrue(rpc.getMeta().contains("Current host State:ACTIVE"));
		// The job client failover asks about local jobs is there: unknown ids give no job.
		assertNull(FGCServiceHelper.getJob("job_local1_0001", conf));

		// The status client prints to stdout, so stdout is swapped for a buffer and restored in
		// finally.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			FGCRPCStatusClient.main(new String[] { "localhost:" + port });
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().contains("Current state :ACTIVE"));

		Token<SFSDelegationTokenIdentifier> token = rpc.getDelegationToken(new Text("yarn"));
		assertEquals(SFSDelegationTokenIdentifier.SFS_DELEGATION_KIND, token.getKind());
	}

	@Test
	public void t04MergeCycle() throws Exception {
		for (int i = 0; i < SIZES.length; i++) {
			try (FSDataOutputStream out = fs.create(small(i))) {
				out.write(content(i));
			}
		}
		Thread.sleep(10);
		// MergeAndDeleteJob is fired and the wait ends when MERGE goes back to SLEEPING.
		runCycle("MergeAndDeleteJob", "MERGE");

		// 20+30+40 fill a 100-byte big file before the 50 that would pass it; 50+50 fill another.
		FileStatus[] bigs = fs.listStatus(new Path(DIR, ".sfs"));
		// Two big files result, matching the SIZES arithmetic.
		assertEquals(2, bigs.length);
		long[] offsets = { 0, 20, 50, 0, 50 };
		for (int i = 0; i < SIZES.length; i++) {
			assertFalse(fs.exists(small(i)));
			FileMetaStatus st = rpc.getFileMetaStatus(small(i).toString());
			assertTrue(st.isMerged());
			assertFalse(st.isDir());
			assertEquals(offsets[i], st.getFileIndexMeta().getOffset());
			assertEquals(SIZES[i], st.getFileIndexMeta().getLength());
			assertTrue(st.getFileIndexMeta().getFilePath().startsWith(DIR + "/.sfs/big."));
			// Reads the recorded range from the big file and checks it against the letters
			// written, which catches a wrong offset or length.
			assertArrayEquals(content(i), read(st.getFileIndexMeta()));
		}
		Map<String, FileIndexMeta> list = rpc.listFileIndexMeta(DIR, null, 10);
		// The listing returns keys in sorted order, f0 to f4, all within the page size of 10.
		assertEquals(Arrays.asList(DIR + "/f0", DIR + "/f1", DIR + "/f2", DIR + "/f3", DIR + "/f4"),
				new ArrayList<String>(list.keySet()));
		// f0 and f2 share the first big file, and f3 starts the second.
		assertEquals(list.get(DIR + "/f0").getFilePath(), list.get(DIR + "/f2").getFilePath());
		assertNotEquals(list.get(DIR + "/f0").getFilePath(), list.get(DIR + "/f3").getFilePath());
		assertTrue(rpc.getFileMetaStatus(DIR).isDir());
	}

	@Test
	public void t05DeleteThenCompaction() throws Exception {
		// f1 holds bytes 20..50 of the first big file.
		String oldBig = meta(1).getFilePath();
		// The delete removes only the index entry at once. Its bytes stay in the big file until
		// the next cycle.
		assertTrue(rpc.delete(small(1).toString(), false));
		assertFalse(rpc.getFileMetaStatus(small(1).toString()).isMerged());

		runCycle("MergeAndDeleteJob", "MERGE");

		// Compaction rewrote the first big file without f1: f0 (20 bytes) plus f2 (40 bytes) makes
		// a 60-byte new file, and f2 moves from offset 50 to 20.
		assertFalse(fs.exists(new Path(oldBig)));
		FileIndexMeta m0 = meta(0);
		FileIndexMeta m2 = meta(2);
		assertNotEquals(oldBig, m0.getFilePath());
		assertEquals(m0.getFilePath(), m2.getFilePath());
		assertEquals(0, m0.getOffset());
		assertEquals(20, m2.getOffset());
		assertEquals(40, m2.getLength());
		assertEquals(60, fs.getFileStatus(new Path(m2.getFilePath())).getLen());
		assertArrayEquals(content(0), read(m0));
		assertArrayEquals(content(2), read(m2));
	}

	@Test
	public void t05DeleteLogReaderGivesEachRecordOnce() throws Exception {
		// Three big-file names are logged and the write side closed, then a reader must return
		// them in order.
		DeleteLogger logger = DeleteLogger.instance(conf, fs);
		List<String> logged = Arrays.asList(DIR + "/.sfs/gone.1", DIR + "/.sfs/gone.2",
				DIR + "/.sfs/gone.3");
		for (String big : logged) {
			logger.log(big);
		}
		logger.closeWrite();
		Iterator<String> it = logger.createReader();
		List<String> read = new ArrayList<String>();
		// hasNext may be asked more than once before next
		while (it.hasNext() && it.hasNext()) {
			read.add(it.next());
		}
		assertEquals(logged, read);
	}

	@Test
	public void t05FolderDeleteKeepsTheIndexOfASibling() throws Exception {
		// The sibling "e2" shares the text prefix "/smallfs_monitor/e", so a prefix match would
		// wrongly delete its entry with folder "e".
		Map<String, FileIndexMeta> index = new HashMap<String, FileIndexMeta>();
		index.put("/smallfs_monitor/e/x", new FileIndexMeta("/smallfs_monitor/e/.sfs/big.e", 1, 0));
		index.put("/smallfs_monitor/e2/x", new FileIndexMeta("/smallfs_monitor/e2/.sfs/big.e", 1, 0));
		new FGCNameSpace(conf, fs).batchWrite(index);
		// The folder also exists in HDFS, as a monitored folder would, before the recursive RPC
		// delete.
		fs.mkdirs(new Path("/smallfs_monitor/e"));

		assertTrue(rpc.delete("/smallfs_monitor/e", true));
		assertFalse(rpc.getFileMetaStatus("/smallfs_monitor/e/x").isMerged());
		assertTrue(rpc.getFileMetaStatus("/smallfs_monitor/e2/x").isMerged());
	}

	@Test
	public void t06CleanupCycle() throws Exception {
		// With nothing to clean the delete service ends the job idle, and leaves no job set.
		runCycle("CleanUpJob", "DELETE");
		assertNull(FGCServiceHelper.getRunnningJob());

		// A big file that no index entry references, and an edit log file, both of which the
		// cleanup cycle must remove.
		Path stray = new Path(DIR, ".sfs/big.stray");
		fs.create(stray).close();
		Path staleLog = new Path("/sfs/editlog/stale.log");
		fs.create(staleLog).close();
		// A plain HDFS file with the name of a merged one shadows its index entry.
		try (FSDataOutputStream out = fs.create(small(2))) {
			out.write(content(2));
		}

		runCycle("CleanUpJob", "DELETE");

		assertFalse(fs.exists(stray));
		assertFalse(fs.exists(staleLog));
		assertFalse(rpc.getFileMetaStatus(small(2).toString()).isMerged());
		assertTrue(fs.exists(small(2)));
		// The delete service of the same job drops the shadowed file from its big file.
		FileIndexMeta m0 = meta(0);
		// The first big file shrinks from 60 to 20 bytes, because f2's 40 bytes were dropped and
		// only f0 remains.
		assertEquals(20, fs.getFileStatus(new Path(m0.getFilePath())).getLen());
		assertArrayEquals(content(0), read(m0));
	}

	@Test
	public void t07CheckpointReplaysEditLogs() throws Exception {
		String file = "/smallfs_monitor/d2/g1";
		// The CREATE is written under the "peer.active" suffix as another server would write it.
		// sync puts one edit log file in HDFS, while the live index still lacks the entry.
		FGCEditLogger logger = FGCEditLogger.getInstance(conf, fs);
		logger.log(file, new FileIndexMeta("/smallfs_monitor/d2/.sfs/big.peer", 7, 3),
				FGCOperation.CREATE, "peer.active");
		logger.sync();
		assertEquals(1, editLogs("peer.active"));
		assertFalse(rpc.getFileMetaStatus(file).isMerged());

		// Replays the edit logs that the active filter selects into the index and then removes
		// them, so the file count drops to 0.
		FGCCheckpointService.getInstance(conf, null).doCheckpointing("active",
				FSHelper.getActiveEditlogFilter());

		FileIndexMeta meta = rpc.getFileMetaStatus(file).getFileIndexMeta();
		assertEquals("/smallfs_monitor/d2/.sfs/big.peer", meta.getFilePath());
		assertEquals(3, meta.getOffset());
		assertEquals(7, meta.getLength());
		assertEquals(0, editLogs("peer.active"));
	}

	@Test
	public void t07CheckpointWritesBatchesOfCapacity() throws Exception {
		FGCEditLogger logger = FGCEditLogger.getInstance(conf, fs);
		FileIndexMeta meta = new FileIndexMeta("/smallfs_monitor/d3/.sfs/big.c", 1, 0);
		// two deferred deletes, then six creates
		logger.log("/smallfs_monitor/d3/x", meta, FGCOperation.DELETE, "cap.test");
		logger.log("/smallfs_monitor/d3/y", meta, FGCOperation.DELETE, "cap.test");
		for (int i = 0; i < 6; i++) {
			logger.log("/smallfs_monitor/d3/f" + i, meta, FGCOperation.CREATE, "cap.test");
		}
		logger.sync();

		Configuration capacity2 = new Configuration(conf);
		capacity2.setInt("fgc.editlogs.capacity", 2);
		final List<Integer> batches = new ArrayList<Integer>();
		// batchWrite only records each batch's size, so nothing reaches the namespace. The sizes
		// add up to the eight records logged.
		new FGCCheckpointImpl(capacity2, new FGCNameSpace(capacity2, fs) {
			@Override
			public synchronized void batchWrite(Map<String, FileIndexMeta> map) {
				batches.add(map.size());
			}
		}).doCheckpointing("cap.test");
		assertEquals(Arrays.asList(3, 2, 2, 1), batches);
	}

	@Test
	public void t07SyncMovesTheWholeBacklog() throws Exception {
		FGCEditLogger logger = FGCEditLogger.getInstance(conf, fs);
		FileIndexMeta meta = new FileIndexMeta("/smallfs_monitor/d4/.sfs/big.s", 1, 0);
		// BACKLOG records make the writer thread fall behind, so sync must wait for the queue
		// rather than for a fixed time.
		for (int i = 0; i < BACKLOG; i++) {
			logger.log("/smallfs_monitor/d4/f" + i, meta, FGCOperation.CREATE, "sync.test");
		}
		logger.sync();
		assertTrue("records still queued after sync", logger.isDone());
	}

	@Test
	public void t08BackupThenBootstrapIntoEmptyNamespace() throws Exception {
		FGCNameSpace live = new FGCNameSpace(conf, fs);
		// The export writes exactly one ".hw" backup under /sfs/index.
		assertTrue(live.exportMeta());
		FileStatus[] backups = fs.listStatus(new Path("/sfs/index"));
		assertEquals(1, backups.length);
		assertTrue(backups[0].getPath().getName().endsWith(".hw"));

		Configuration other = new Configuration(conf);
		// A second, empty namespace folder that is filled only from the HDFS backup.
		other.set("fgcservice.sfs.namespace.dir", new File(base, "ns2").getPath());
		FGCNameSpace restored = new FGCNameSpace(other, fs);
		assertNull(restored.get(small(0).toString()));
		assertTrue(restored.importMeta());
		// Entries are compared through toString, which must match field for field.
		assertEquals(live.get(small(0).toString()).toString(),
				restored.get(small(0).toString()).toString());
		assertEquals(live.get(small(3).toString()).toString(),
				restored.get(small(3).toString()).toString());
	}

	@Test
	public void t09RpcErrorPaths() throws Exception {
		// Page sizes 0 and 1001 are both rejected with a "not in the valid range" message.
		for (int size : new int[] { 0, 1001 }) {
			try {
				rpc.listFileIndexMeta(DIR, null, size);
				fail("page size " + size);
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("not in the valid range"));
			}
		}
		// Paging from a key the index does not hold gives nothing, not the last entry.
		Map<String, FileIndexMeta> page = rpc.listFileIndexMeta(DIR, DIR + "/f", 10);
		assertTrue(page == null || page.isEmpty());
		// After t05 and t06 the index holds f0, f3 and f4. Starting from f0 returns 2, so the
		// start key itself is left out.
		assertEquals(2, rpc.listFileIndexMeta(DIR, DIR + "/f0", 10).size());

		int standbyPort = freePort();
		Configuration sconf = new Configuration(conf);
		sconf.setInt("fgcservice.rpc.server.bind.port", standbyPort);
		sconf.set("fgc.services", "localhost:" + standbyPort);
		// A second server on its own free port, with a controller that always reports STANDBY.
		FGCRPCServer standby = new FGCRPCServer(sconf, new FGCNameSpace(sconf, fs),
				new FGCDisabledController(sconf, null) {
					@Override
					public FGCServiceState getControllerState() {
						return FGCServiceState.STANDBY;
					}
				});
		standby.start();
		try (FGCRPCClient client = new FGCRPCClient(sconf)) {
			// getMeta is answered on a standby, but file requests fail with StandbyException.
			assertTrue(client.getMeta().contains("Current host State:STANDBY"));
			try {
				client.getFileMetaStatus(small(0).toString());
				fail("standby served a request");
			} catch (IOException e) {
				assertTrue(e.toString(), e.toString().contains("StandbyException"));
			}
		} finally {
			standby.stop();
		}
	}

	@Test
	public void t10LostIndexFolderStopsServer() throws Exception {
		assertFalse(new StdSchedulerFactory().getAllSchedulers().isEmpty());
		// Deleting the local index folder makes the disk checker stop the service, which the loop
		// sees as the port closing within 30 s.
		FileUtils.deleteDirectory(new File(base, "ns/index"));
		long end = System.currentTimeMillis() + 30000;
		while (listening()) {
			assertTrue("server still up", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
		// The exit recorded by ExitUtil must have come from FGCDiskChecker, as its stack trace
		// shows.
		assertTrue(Arrays.toString(ExitUtil.getFirstExitException().getStackTrace())
				.contains(FGCDiskChecker.class.getName()));
		// Shutdown also stops the quartz scheduler that runs the cycles.
		while (!new StdSchedulerFactory().getAllSchedulers().isEmpty()) {
			assertTrue("scheduler still up", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	/** Fires a cycle the way its cron trigger would and waits for its services to end. */
	private static void runCycle(String job, String lastService) throws Exception {
		// All three services are set to INITIAL first, so a SLEEPING state left by the previous
		// cycle cannot end the wait early.
		List<Service> all = new ArrayList<Service>();
		for (String s : new String[] { "MERGE", "DELETE", "CLEANUP" }) {
			ServiceFactory.getService(s).setServiceState(ServiceState.INITIAL);
			all.add(ServiceFactory.getService(s));
		}
		Service last = ServiceFactory.getService(lastService);
		// Fires the job now, as its never-firing cron would.
		FGCService.fgcJobControl.triggerJob(job);
		long end = System.currentTimeMillis() + 120000;
		// Polls every 200 ms for up to 120 s and fails at once if any service reaches FAILED.
		while (last.getServiceState() != ServiceState.SLEEPING) {
			for (Service s : all) {
				assertNotEquals(s.getClass().getSimpleName(), ServiceState.FAILED,
						s.getServiceState());
			}
			assertTrue(job + " timed out", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	private static Path small(int i) {
		return new Path(DIR, "f" + i);
	}

	private static byte[] content(int i) {
		byte[] b = new byte[SIZES[i]];
		// Each file is filled with its own letter ('a' + i), so bytes read from a wrong offset do
		// not match.
		Arrays.fill(b, (byte) ('a' + i));
		return b;
	}

	private static FileIndexMeta meta(int i) throws IOException {
		return rpc.getFileMetaStatus(small(i).toString()).getFileIndexMeta();
	}

	private static byte[] read(FileIndexMeta meta) throws IOException {
		byte[] b = new byte[(int) meta.getLength()];
		try (FSDataInputStream in = fs.open(new Path(meta.getFilePath()))) {
			// A positioned read of exactly the recorded length at the recorded offset.
			in.readFully(meta.getOffset(), b);
		}
		return b;
	}

	private static int editLogs(String ext) throws IOException {
		int n = 0;
		for (FileStatus st : fs.listStatus(new Path("/sfs/editlog"))) {
			// Counts only the edit log files whose name ends with the given suffix.
			n += st.getPath().getName().endsWith(ext) ? 1 : 0;
		}
		return n;
	}

	private static boolean listening() throws IOException {
		try (Socket s = new Socket("localhost", port)) {
			return true;
		} catch (ConnectException e) {
			return false;
		}
	}

	private static int freePort() throws IOException {
		// The socket closes before returning, so the server can later bind this port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
