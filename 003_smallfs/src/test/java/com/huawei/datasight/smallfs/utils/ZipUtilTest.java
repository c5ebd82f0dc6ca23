/*
 * Round trips directory trees through ZipUtil.compress and ZipUtil.decompress and compares the
 * restored bytes with the originals. Each test gets a fresh TemporaryFolder from the rule; cases
 * cover nested folders, an archive listing a directory after a file inside it, and two threads
 * working at once on their own trees.
 */
package com.huawei.datasight.smallfs.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void compressThenDecompressRestoresTheTree() throws Exception {
    File src = tmp.newFolder("index");
    // Each byte depends on its index, so a chunk written at the wrong offset or cut short changes
    // the compared content.
    byte[] big = new byte[20000];
    for (int i = 0; i < big.length; i++) {
      big[i] = (byte) (i * 31);
    }
    // Two levels of subfolders check that nested directories are recreated.
    new File(src, "sub/deeper").mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(src, "sub/deeper/data.ldb"))) {
      out.write(big);
    }
    Files.write(new File(src, "CURRENT").toPath(), "MANIFEST-1\n".getBytes("UTF-8"));

    // The archive lies outside src, so it is not part of the tree being archived.
    File zip = new File(tmp.getRoot(), "backup.hw");
    ZipUtil.compress(src.getPath(), zip.getPath());
    File target = tmp.newFolder("restored");
    ZipUtil.decompress(zip.getPath(), target.getPath());

    assertArrayEquals(big, Files.readAllBytes(new File(target, "sub/deeper/data.ldb").toPath()));
    assertArrayEquals("MANIFEST-1\n".getBytes("UTF-8"),
        Files.readAllBytes(new File(target, "CURRENT").toPath()));
    // The intermediate folder must come back as a directory, not just as part of a file path.
    assertTrue(new File(target, "sub").isDirectory());
  }

  @Test
  public void directoryEntryOfAnExistingDirectoryIsKept() throws Exception {
    File zip = new File(tmp.getRoot(), "dirs.hw");
    // Built by hand so "d/" follows "d/a.txt": when the directory entry arrives, d already exists
    // from the file, and decompress must neither fail nor drop a.txt.
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
      zos.putNextEntry(new ZipEntry("d/a.txt"));
      zos.write('a');
      zos.putNextEntry(new ZipEntry("d/"));
    }
    File target = tmp.newFolder("out");
    ZipUtil.decompress(zip.getPath(), target.getPath());
    assertArrayEquals(new byte[] {'a'}, Files.readAllBytes(new File(target, "d/a.txt").toPath()));
  }

  @Test
  public void twoThreadsRoundTripTheirOwnTrees() throws Exception {
    // Each thread has its own source, archive and target and 4 << 20 = 4194304 bytes of value 1 or
    // 2, so a thread restoring the other thread's bytes fails the compare.
    ExecutorService pool = Executors.newFixedThreadPool(2);
    Future<?>[] runs = new Future<?>[2];
    for (int t = 0; t < 2; t++) {
      final int fill = t + 1;
      runs[t] = pool.submit(() -> {
        byte[] data = new byte[4 << 20];
        java.util.Arrays.fill(data, (byte) fill);
        File src = tmp.newFolder("src" + fill);
        Files.write(new File(src, "data").toPath(), data);
        File zip = new File(tmp.getRoot(), fill + ".hw");
        File target = tmp.newFolder("target" + fill);
        ZipUtil.compress(src.getPath(), zip.getPath());
        ZipUtil.decompress(zip.getPath(), target.getPath());
        assertArrayEquals(data, Files.readAllBytes(new File(target, "data").toPath()));
        return null;
      });
    }
    // get rethrows a worker's assertion failure wrapped in ExecutionException, so a failing thread
    // fails the test.
    for (Future<?> run : runs) {
      run.get();
    }
    pool.shutdown();
  }
}
