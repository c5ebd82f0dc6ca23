/*
 * Runs the client side of small-file storage against one MiniDFSCluster and one in-process FGC RPC
 * server, after the real merge service has packed most small files under /mon into big files.
 * setUp formats the index folder, resets the server singletons, starts the server on a free port
 * and stores that address in the shared conf, writes the fixtures, runs the merge, and adds a
 * hand-written index under /pg. Every test shares the static cluster, conf, dfs and sfsFs, so each
 * test works on its own paths; for example shellCommands removes /mon/sh/g1, and
 * fsckReportsLostBigFiles deletes the big file under /mon/lost. The capture, dfsMain and expect
 * helpers run client entry points and collect their stdout or the exception they throw.
 */
package com.huawei.datasight.smallfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.datasight.smallfs.client.FGCRPCClient;
import com.huawei.datasight.smallfs.client.FGCRPCStatusClient;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.security.SFSDelegationTokenIdentifier;
import com.huawei.datasight.smallfs.server.FGCFormatter;
import com.huawei.datasight.smallfs.server.FGCNameSpace;
import com.huawei.datasight.smallfs.server.FGCRPCServer;
import com.huawei.datasight.smallfs.server.FGCServiceHelper;
import com.huawei.datasight.smallfs.server.Service;
import com.huawei.datasight.smallfs.server.ServiceFactory;
import com.huawei.datasight.smallfs.server.ServiceState;
import com.huawei.datasight.smallfs.server.ServiceTypesConstants;
import com.huawei.datasight.smallfs.server.ha.FGCCheckpointService;
import com.huawei.datasight.smallfs.server.ha.FGCDisabledController;
import com.huawei.datasight.smallfs.server.ha.FGCEditLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.map.TokenCounterMapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.reduce.IntSumReducer;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client jobs (sfs dfs, sfs fsck, status, version, FileContext, delegation tokens, a
 * MapReduce job on sfs:// input) against one MiniDFSCluster and one in-process FGC server whose
 * real merge service has packed the small files of /mon into big files.
 */
public class SfsClientJobsTest {

    /**
     * Temporary root for the MiniDFSCluster data, the local namespace and tmp folders, and the
     * file fetched by -get; tearDown deletes it.
     */
    private static File base;
    private static MiniDFSCluster cluster;
    /**
     * Separate HDFS handle used to write fixtures and to check results straight on HDFS, without
     * going through sfs.
     */
    private static DistributedFileSystem dfs;
    private static FGCRPCServer rpcServer;
    private static Configuration conf;
    /**
     * sfs scheme with the NameNode's host and port, used as -fs for the shell and as the base of
     * FileContext and job paths.
     */
    private static String sfs;
    private static SmallFileSystem sfsFs;

    /** Runs a piece of test code that may throw. */
    private interface Body {
        /**
         * Lets anonymous test code throw checked exceptions into capture and expect.
         */
        void run() throws Exception;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        base = Files.createTempDirectory("sfs-client").toFile();
        conf = new HdfsConfiguration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(base, "dfs").getPath());
        // Lowered so writePagedIndex can create a big file with 512-byte blocks, which a larger
        // minimum block size would refuse.
        conf.setLong("dfs.namenode.fs-limits.min-block-size", 512);
        cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        // Own instances: closing an sfs file system closes the cached HDFS one it wraps.
        dfs = (DistributedFileSystem) FileSystem.newInstance(cluster.getURI(), conf);
        conf.set("fs.defaultFS", cluster.getURI().toString());
        conf.set("fgcservice.sfs.namespace.dir", new File(base, "ns").getPath());
        conf.set("fgcservice.tmp.dir", new File(base, "tmp").getPath());
        conf.set("fgcservice.root.dir", "/sfs");
        conf.set("smallfs.monitor.path", "/mon");
        // Port 0 makes the server take a free port; the real port is read back after start and
        // stored as fgc.services.
        conf.setInt("fgcservice.rpc.server.bind.port", 0);
        conf.setLong("smallfs.merged.file.size", 64);
        // Runs the MapReduce job inside this JVM.
        conf.set("mapreduce.framework.name", "local");
        // Registers SmallFS for the sfs scheme, which FileContext needs in
        // fileContextReadsAndChanges.
        conf.set("fs.AbstractFileSystem.sfs.impl", SmallFS.class.getName());

        // Must come before FGCNameSpace is built: it empties the local index and edit logs, and
        // deletes the HDFS working folders under /sfs.
        FGCFormatter.formatIndexFolder(conf);
        FGCNameSpace ns = new FGCNameSpace(conf, dfs);
        resetServerSingletons();
        // The same controller object is handed to the RPC server and, below, to the merge service.
        FGCDisabledController controller = new FGCDisabledController(conf, null);
        rpcServer = new FGCRPCServer(conf, ns, controller);
        rpcServer.start();
        conf.set("fgc.services",
                "localhost:" + rpcServer.getFgcRPCServer().getListenerAddress().getPort());
        // The sfs URI reuses the NameNode's host and port, so sfs paths name the same tree that
        // dfs sees.
        sfs = "sfs://localhost:" + cluster.getNameNodePort();

        // 16-byte files, 64-byte big files: f00-f03 and f04-f07 merge, f08 and f09 stay plain.
        for (int i = 0; i < 10; i++) {
            // Each text is 16 bytes, for example "f00 sfs content\n" is 3+1+3+1+7+1.
            write(new Path(String.format("/mon/d/f%02d", i)), String.format("f%02d sfs content\n", i));
        }
        for (int i = 0; i < 4; i++) {
            // Four 16-byte files per folder fill one 64-byte big file, so each of /mon/sh and
            // /mon/lost ends up with all four small files in one shared big file, as the rm and
            // fsck checks rely on.
            write(new Path("/mon/sh/g" + i), String.format("g%02d sfs content\n", i));
            write(new Path("/mon/lost/l" + i), String.format("l%02d sfs content\n", i));
        }
        // Outside the monitored /mon, so the merge never touches it.
        write(new Path("/plain/p.txt"), "plain text\n");
        Thread.sleep(10);
        // The merge is run synchronously and checked: f00 is gone from HDFS because it now lives
        // in a big file, while f08 is still a plain HDFS file.
        ServiceFactory.initialize(conf, dfs, ns);
        Service merge = ServiceFactory.getService(ServiceTypesConstants.MERGE);
        merge.setController(controller);
        merge.run();
        assertEquals(ServiceState.SUCCESS, merge.getServiceState());
        assertFalse(dfs.exists(new Path("/mon/d/f00")));
        assertTrue(dfs.exists(new Path("/mon/d/f08")));
        writePagedIndex(ns);
        // The server's edit log keeps its own HDFS handle, not the merge task's cached one that
        // the clients of this JVM close.
        FGCEditLogger.resetInstance();
        FGCEditLogger.getInstance(conf, dfs);

        // newInstance keeps this client out of the FileSystem cache, so clients that close cached
        // instances don't close it.
        sfsFs = (SmallFileSystem) FileSystem.newInstance(URI.create(sfs), conf);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The client is closed before the server stops; the singletons are reset so a later test
        // class in this JVM doesn't reuse this cluster's handles.
        try {
            if (sfsFs != null) {
                sfsFs.close();
            }
            if (rpcServer != null) {
                rpcServer.stop();
            }
            resetServerSingletons();
        } finally {
            // In finally, so the cluster stops and the temp folder goes even when stopping the
            // server throws.
            if (cluster != null) {
                cluster.shutdown();
            }
            FileUtils.deleteQuietly(base);
        }
    }

    @Test
    public void shellCommands() throws Exception {
        // Merged and plain files are listed alike: 10 entries, each 16 bytes long.
        String ls = dfsMain("-ls", "/mon/d");
        assertTrue(ls, ls.startsWith("Found 10 items"));
        assertTrue(ls, ls.contains(" 16 ") && ls.contains("/mon/d/f00") && ls.contains("/mon/d/f09"));
        // f01 is read from a big file and f09 from its plain HDFS file; -cat prints both in order.
        assertEquals("f01 sfs content\nf09 sfs content\n", dfsMain("-cat", "/mon/d/f01", "/mon/d/f09"));
        assertEquals("f02 sfs content\n", dfsMain("-tail", "/mon/d/f02"));
        assertEquals("f03 sfs content\n", dfsMain("-text", "/mon/d/f03"));
        assertEquals("f04 16\n", dfsMain("-stat", "%n %b", "/mon/d/f04"));
        // 10 files of 16 bytes give 160.
        assertEquals("160  /mon/d", dfsMain("-du", "-s", "/mon/d").trim());
        // -count prints the directory count, file count, byte count and path.
        assertArrayEquals(new String[] { "1", "10", "160", "/mon/d" },
                dfsMain("-count", "/mon/d").trim().split("\\s+"));
        File local = new File(base, "got");
        // The merged file is copied to the local disk, then put back as a new plain file under the
        // monitored /mon/sh.
        dfsMain("-get", "/mon/d/f05", local.getPath());
        assertEquals("f05 sfs content\n", FileUtils.readFileToString(local, StandardCharsets.UTF_8));
        dfsMain("-put", local.getPath(), "/mon/sh/put");
        assertEquals("f05 sfs content\n", dfsMain("-cat", "/mon/sh/put"));

        // dfsMain calls main, which exits the JVM on failure, so each of these steps must succeed;
        // the outcome is then checked straight on HDFS.
        dfsMain("-mkdir", "/mon/sh/dir");
        dfsMain("-touchz", "/mon/sh/dir/empty");
        dfsMain("-test", "-z", "/mon/sh/dir/empty");
        dfsMain("-mv", "/mon/sh/dir/empty", "/mon/sh/moved");
        dfsMain("-rmdir", "/mon/sh/dir");
        assertFalse(dfs.exists(new Path("/mon/sh/dir")));
        assertTrue(dfs.exists(new Path("/mon/sh/moved")));
        // Checksums work for plain files; for a merged file getFileChecksum is refused (see
        // mergedFilesRefuseChanges).
        assertTrue(dfsMain("-checksum", "/plain/p.txt").startsWith("/plain/p.txt\tMD5-of-"));

        // The HDFS path of the big file that holds g1, read from g1's index entry.
        Path big = new Path(sfsFs.getClient().getFileMetaStatus("/mon/sh/g1").getFileIndexMeta()
                .getFilePath());
        // Setting replication on a merged file changes the replication of its big file.
        assertEquals("Replication 2 set: /mon/sh/g1\n", dfsMain("-setrep", "2", "/mon/sh/g1"));
        assertEquals(2, dfs.getFileStatus(big).getReplication());
        // Deleting one small file removes only its entry: the big file stays and g2 is still read
        // from it.
        assertEquals("Deleted /mon/sh/g1\n", dfsMain("-rm", "/mon/sh/g1"));
        assertFalse(sfsFs.exists(new Path("/mon/sh/g1")));
        assertTrue("the big file stays for the other small files", dfs.exists(big));
        assertEquals("g02 sfs content\n", dfsMain("-cat", "/mon/sh/g2"));

        // A merged file refuses changes; the shell reports the refusal and exits 1.
        assertEquals(1, dfsRun("-chmod", "600", "/mon/sh/g2"));
        assertEquals(1, dfsRun("-appendToFile", local.getPath(), "/mon/sh/g2"));
        // -test -e answers 1 for g1, which the earlier -rm removed.
        assertEquals(1, dfsRun("-test", "-e", "/mon/sh/g1"));
        // The put file is plain even though it lies under /mon, so chmod works.
        assertEquals(0, dfsRun("-chmod", "600", "/mon/sh/put"));

        assertEquals("SmallFileSystem doesn't support -lsr\n", dfsMain("-lsr", "/"));
        // With no arguments the shell prints only its usage line.
        assertEquals("Usage: sfs dfs -usage\n", capture(new Body() {
            @Override
            public void run() throws Exception {
                SFSShell.main(new String[0]);
            }
        }));
    }

    @Test
    public void fsckReportsLostBigFiles() throws Exception {
        capture(new Body() {
            @Override
            public void run() throws Exception {
                // Healthy paths give 0; the output is captured only so that it stays off the
                // console.
                assertEquals(0, SmallFSCheck.doSFSCheck(new String[] { "/mon", "/mon/d" }, conf));
            }
        });
        String out = capture(new Body() {
            @Override
            public void run() throws Exception {
                assertEquals(-1, SmallFSCheck.doSFSCheck(new String[] { "/nothing" }, conf));
            }
        });
        assertTrue(out, out.startsWith("Path: /nothing isn't exist!\nUsage: sfs fsck <path>"));

        out = capture(new Body() {
            @Override
            public void run() throws Exception {
                // /pg/zz points at /pg/.sfs/big.gone, which is never written, so fsck returns 1
                // and ends its report with that mapping.
                assertEquals(1, SmallFSCheck.doSFSCheck(new String[] { "/pg" }, conf));
            }
        });
        assertTrue(out, out.endsWith("=====\n/pg/zz ==> /pg/.sfs/big.gone\n"));

        String big = sfsFs.getClient().getFileMetaStatus("/mon/lost/l2").getFileIndexMeta()
                .getFilePath();
        // Deletes the big file shared by l0-l3, so fsck must list all four against it, and none of
        // /mon/d, whose big files are intact.
        assertTrue(dfs.delete(new Path(big), false));
        out = capture(new Body() {
            @Override
            public void run() throws Exception {
                assertEquals(1, SmallFSCheck.doSFSCheck(new String[] { "/mon" }, conf));
            }
        });
        for (int i = 0; i < 4; i++) {
            assertTrue(out, out.contains("/mon/lost/l" + i + " ==> " + big + "\n"));
        }
        assertFalse(out, out.contains("/mon/d/"));
    }

    @Test
    public void statusOfWrongAddressAndVersion() throws Exception {
        String out = capture(new Body() {
            @Override
            public void run() throws Exception {
                FGCRPCStatusClient.main(new String[] { "localhost" });
            }
        });
        assertTrue(out, out.endsWith("Error getting status, check logs\n"));
        out = capture(new Body() {
            @Override
            public void run() throws Exception {
                VersionInfo.main(new String[0]);
            }
        });
        assertTrue(out, out.matches("(?s)SmallFS \\d+\\.\\d+\\.\\d+\\S*\nCompiled by .*"));
    }

    @Test
    public void fileContextReadsAndChanges() throws Exception {
        // Goes through the AbstractFileSystem registered in setUp.
        FileContext fc = FileContext.getFileContext(URI.create(sfs), conf);
        assertTrue(fc.getDefaultFileSystem() instanceof SmallFS);
        RemoteIterator<FileStatus> it = fc.listStatus(new Path("/mon/d"));
        int n = 0;
        while (it.hasNext()) {
            assertEquals(16, it.next().getLen());
            n++;
        }
        assertEquals(10, n);
        assertTrue(fc.getFileStatus(new Path("/mon/d/f06")).isFile());
        try (FSDataInputStream in = fc.open(new Path("/mon/d/f06"))) {
            // "f06 " is 4 bytes, so 12 bytes remain; the read after them returns -1 at the small
            // file's end, not at the end of the big file.
            in.seek(4);
            byte[] b = new byte[12];
            in.readFully(b);
            assertEquals("sfs content\n", new String(b, StandardCharsets.UTF_8));
            assertEquals(-1, in.read());
        }
        // Writes outside the monitored tree reach HDFS, as the dfs check after the rename shows.
        fc.mkdir(new Path("/plain/fc"), FsPermission.getDirDefault(), true);
        try (FSDataOutputStream out = fc.create(new Path("/plain/fc/a"), EnumSet.of(CreateFlag.CREATE))) {
            out.writeBytes("via FileContext\n");
        }
        fc.rename(new Path("/plain/fc/a"), new Path("/plain/fc/b"));
        assertTrue(dfs.exists(new Path("/plain/fc/b")));
        // A merged file cannot be renamed out of its place.
        expect(SmallFSUnsupportException.class, new Body() {
            @Override
            public void run() throws Exception {
                fc.rename(new Path("/mon/d/f06"), new Path("/plain/fc/c"));
            }
        });
        assertTrue(fc.delete(new Path("/plain/fc"), true));
        assertFalse(dfs.exists(new Path("/plain/fc")));
    }

    @Test
    public void delegationTokenServesAClientHoldingOnlyIt() throws Exception {
        Token<SFSDelegationTokenIdentifier> token = sfsFs.getDelegationToken("yarn");
        assertEquals(SFSDelegationTokenIdentifier.SFS_DELEGATION_KIND, token.getKind());
        assertEquals("127.0.0.1:" + rpcServer.getFgcRPCServer().getListenerAddress().getPort(),
                token.getService().toString());
        assertEquals(new Text("yarn"), token.decodeIdentifier().getRenewer());
        Credentials creds = new Credentials();
        // Exactly one token is added, stored in creds under that service.
        Token<?>[] added = sfsFs.addDelegationTokens("yarn", creds);
        assertEquals(1, added.length);
        assertEquals(added[0], creds.getToken(token.getService()));

        String user = UserGroupInformation.getCurrentUser().getShortUserName();
        // A fresh user object that holds the token; it reads through its own new sfs instance.
        UserGroupInformation holder = UserGroupInformation.createRemoteUser(user);
        holder.addToken(token);
        assertEquals("f07 sfs content\n", holder.doAs(new PrivilegedExceptionAction<String>() {
            @Override
            public String run() throws Exception {
                try (FileSystem fs = FileSystem.newInstance(URI.create(sfs), conf)) {
                    return read(fs, "/mon/d/f07");
                }
            }
        }));

        // The token is what the server checks: a forged password is refused.
        UserGroupInformation forger = UserGroupInformation.createRemoteUser(user);
        // Same identifier, kind and service, but a 20-byte password that doesn't match the real
        // one.
        forger.addToken(new Token<SFSDelegationTokenIdentifier>(token.getIdentifier(), new byte[20],
                token.getKind(), token.getService()));
        try {
            forger.doAs(new PrivilegedExceptionAction<Object>() {
                @Override
                public Object run() throws Exception {
                    try (FGCRPCClient client = new FGCRPCClient(new Configuration(conf))) {
                        return client.getFileMetaStatus("/mon/d/f07");
                    }
                }
            });
            fail("forged token accepted");
        } catch (IOException e) {
            // The server refuses during the SASL DIGEST-MD5 handshake, seen by the client as an
            // IOException.
            assertTrue(e.toString(), e.toString().contains("DIGEST-MD5"));
        }
    }

    @Test
    public void mapReduceJobReadsSfsInput() throws Exception {
        // Copy of conf, so the job's settings don't reach the shared configuration.
        Job job = Job.getInstance(new Configuration(conf), "sfs word count");
        job.setMapperClass(TokenCounterMapper.class);
        job.setReducerClass(IntSumReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(IntWritable.class);
        FileInputFormat.addInputPath(job, new Path(sfs + "/mon/d"));
        FileOutputFormat.setOutputPath(job, new Path(sfs + "/out/wc"));
        assertTrue(job.waitForCompletion(false));
        String out = read(sfsFs, "/out/wc/part-r-00000");
        // TokenCounterMapper splits on whitespace, so each file gives its own name once plus "sfs"
        // and "content"; with sorted keys "content\t10" comes first, then f00..f09 once each, and
        // "sfs\t10" last.
        assertTrue(out, out.startsWith("content\t10\nf00\t1\nf01\t1\n"));
        assertTrue(out, out.endsWith("f09\t1\nsfs\t10\n"));
    }

    @Test
    public void mergedFilesRefuseChanges() throws Exception {
        // f01 is one of f00-f03, which were merged.
        final Path merged = new Path("/mon/d/f01");
        final Path plain = new Path("/plain/q");
        write(plain, "q");
        Class<SmallFSUnsupportException> unsupported = SmallFSUnsupportException.class;
        expect(unsupported, new Body() {
            public void run() throws Exception {
                sfsFs.setPermission(merged, FsPermission.valueOf("-rw-------"));
            }
        });
        expect(unsupported, new Body() {
            public void run() throws Exception {
                sfsFs.setOwner(merged, "nobody", "nogroup");
            }
        });
        expect(unsupported, new Body() {
            public void run() throws Exception {
                sfsFs.setTimes(merged, 0, 0);
            }
        });
        expect(unsupported, new Body() {
            public void run() throws Exception {
                sfsFs.append(merged).close();
            }
        });
        expect(unsupported, new Body() {
            public void run() throws Exception {
                sfsFs.truncate(merged, 1);
            }
        });
        expect(unsupported, new Body() {
            public void run() throws Exception {
                sfsFs.getFileChecksum(merged);
            }
        });
        expect(unsupported, new Body() {
            public void run() throws Exception {
                sfsFs.concat(plain, new Path[] { merged });
            }
        });
        expect(unsupported, new Body() {
            public void run() throws Exception {
                sfsFs.rename(merged, new Path("/plain/f01"));
            }
        });
        expect(unsupported, new Body() {
            public void run() throws Exception {
                sfsFs.rename(new Path("/mon/d"), new Path("/plain/d"));
            }
        });
        // Creating without overwrite, or as a directory, fails because the merged file already
        // exists.
        expect(FileAlreadyExistsException.class, new Body() {
            public void run() throws Exception {
                sfsFs.create(merged, false).close();
            }
        });
        expect(FileAlreadyExistsException.class, new Body() {
            public void run() throws Exception {
                sfsFs.mkdirs(merged);
            }
        });
        // A merged file can't be a parent, so creating under it is refused as
        // AccessControlException.
        expect(AccessControlException.class, new Body() {
            public void run() throws Exception {
                sfsFs.create(new Path(merged, "child")).close();
            }
        });
        // After all the refusals the content is unchanged.
        assertEquals("f01 sfs content\n", read(sfsFs, "/mon/d/f01"));
        assertTrue(sfsFs.exists(new Path("/mon/d")));

        // Plain files keep working: a rename onto a merged file fails, into a merged dir moves.
        assertFalse(sfsFs.rename(plain, new Path("/mon/sh/g3")));
        assertTrue(sfsFs.rename(plain, new Path("/mon/sh")));
        assertEquals("q", read(sfsFs, "/mon/sh/q"));
        write(new Path("/plain/c1"), "c1");
        write(new Path("/plain/c2"), "c2");
        // concat also works when given fully qualified sfs paths.
        sfsFs.concat(new Path(sfs + "/plain/c1"), new Path[] { new Path(sfs + "/plain/c2") });
        assertEquals("c1c2", read(sfsFs, "/plain/c1"));
    }

    @Test
    public void listingPagesAndBlockLocationsOfMergedFiles() throws Exception {
        // 1100 s entries plus span are listed, but zz is left out because its big file is missing;
        // sorted, s1099 comes before span since '1' sorts before 'p'.
        FileStatus[] list = sfsFs.listStatus(new Path("/pg"));
        assertEquals("entries past the first 1000-entry page, not the lost one", 1101, list.length);
        assertEquals("s1099", list[1099].getPath().getName());
        assertEquals("span", list[1100].getPath().getName());
        // s1039 is the byte at offset 1039; 1039 = 26*39 + 25, so it is 'a' + 25, which is 'z'.
        assertEquals("z", read(sfsFs, "/pg/s1039"));

        // A range inside the first block of the span gives only that part of the first block.
        BlockLocation[] loc = sfsFs.getFileBlockLocations(new Path("/pg/span"), 4, 4);
        assertEquals(1, loc.length);
        assertEquals(4, loc[0].getOffset());
        assertEquals(4, loc[0].getLength());
        // 0-100 splits at the block boundary: bytes 500-511 (12 bytes) in the first block and
        // 512-599 (88 bytes) in the second.
        loc = sfsFs.getFileBlockLocations(sfsFs.getFileStatus(new Path("/pg/span")), 0, 100);
        assertEquals(2, loc.length);
        assertEquals(0, loc[0].getOffset());
        assertEquals(12, loc[0].getLength());
        assertEquals(12, loc[1].getOffset());
        assertEquals(88, loc[1].getLength());
    }

    /**
     * /pg: 1100 one-byte index entries, one of 100 bytes across two 512-byte blocks of the big
     * file, and one, sorted past the first page, whose big file is missing.
     */
    private static void writePagedIndex(FGCNameSpace ns) throws IOException {
        // 1200 bytes give three 512-byte blocks; byte i is 'a' + i % 26.
        byte[] data = new byte[1200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('a' + i % 26);
        }
        Path big = new Path("/pg/.sfs/big.p");
        try (FSDataOutputStream out = dfs.create(big, true, 4096, (short) 1, 512L)) {
            out.write(data);
        }
        Map<String, FileIndexMeta> index = new LinkedHashMap<String, FileIndexMeta>();
        for (int i = 0; i < 1100; i++) {
            // One-byte entries, entry i at offset i of the big file, written straight into the
            // namespace without a merge run.
            index.put(String.format("/pg/s%04d", i), new FileIndexMeta(big.toString(), 1, i));
        }
        // Offset 500 and length 100 make this entry cross the block boundary at 512.
        index.put("/pg/span", new FileIndexMeta(big.toString(), 100, 500));
        index.put("/pg/zz", new FileIndexMeta("/pg/.sfs/big.gone", 1, 0));
        ns.batchWrite(index);
    }

    /**
     * The server keeps process-wide singletons bound to the first HDFS they saw; another test
     * class of this JVM may have left them on its stopped cluster. DeleteLogger has no public
     * reset.
     */
    private static void resetServerSingletons() throws Exception {
        ServiceFactory.reset();
        FGCCheckpointService.resetInstance();
        FGCEditLogger.resetInstance();
        FGCServiceHelper.resetRunnningJob();
        // DeleteLogger's static field is cleared by reflection because no public reset is
        // available.
        Field logger = Class.forName("com.huawei.datasight.smallfs.server.DeleteLogger")
                .getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, null);
    }

    private static void write(Path p, String text) throws IOException {
        try (FSDataOutputStream out = dfs.create(p)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(FileSystem fs, String path) throws IOException {
        try (FSDataInputStream in = fs.open(new Path(path))) {
            return new String(org.apache.commons.io.IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    /** `sfs dfs args...` the way bin/sfs runs it, against this cluster; returns stdout. */
    private static String dfsMain(String... args) throws Exception {
        // SFSShell.main builds its own configuration, so the sfs URI and the server address are
        // passed as -fs and -D ahead of the command.
        final String[] all = new String[args.length + 4];
        all[0] = "-fs";
        all[1] = sfs;
        all[2] = "-D";
        all[3] = "fgc.services=" + conf.get("fgc.services");
        System.arraycopy(args, 0, all, 4, args.length);
        return capture(new Body() {
            @Override
            public void run() throws Exception {
                SFSShell.main(all);
            }
        });
    }

    /** A shell command that fails: main would exit the JVM, so its exit code is taken from run. */
    private static int dfsRun(String... args) throws Exception {
        Configuration c = new Configuration(conf);
        // With fs.defaultFS set to sfs, the shell resolves bare paths such as /mon/sh/g2 through
        // sfs.
        c.set("fs.defaultFS", sfs);
        SFSShell shell = new SFSShell();
        shell.setConf(c);
        return shell.run(args);
    }

    /**
     * Runs body as a client process would and returns its stdout. A fresh user object keeps the
     * file systems it caches and closes (the shell and fsck close theirs) apart from the others.
     */
    private static String capture(final Body body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Autoflush, so everything printed is in bytes before stdout is restored in finally, even
        // when body throws.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            UserGroupInformation.createRemoteUser(UserGroupInformation.getCurrentUser()
                    .getShortUserName()).doAs(new PrivilegedExceptionAction<Void>() {
                        @Override
                        public Void run() throws Exception {
                            body.run();
                            return null;
                        }
                    });
        } finally {
            System.setOut(old);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void expect(Class<? extends Exception> type, Body body) throws Exception {
        try {
            body.run();
            // fail throws an AssertionError, which is not an Exception, so the catch below doesn't
            // swallow it.
            fail("expected " + type.getSimpleName());
        } catch (Exception e) {
            // Any other exception is rethrown, so the test fails with the real cause.
            if (!type.isInstance(e)) {
                throw e;
            }
        }
    }
}
