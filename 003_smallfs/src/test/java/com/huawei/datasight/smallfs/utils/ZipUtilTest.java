package com.huawei.datasight.smallfs.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void compressThenDecompressRestoresTheTree() throws Exception {
    File src = tmp.newFolder("index");
    byte[] big = new byte[20000];
    for (int i = 0; i < big.length; i++) {
      big[i] = (byte) (i * 31);
    }
    new File(src, "sub/deeper").mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(src, "sub/deeper/data.ldb"))) {
      out.write(big);
    }
    Files.write(new File(src, "CURRENT").toPath(), "MANIFEST-1\n".getBytes("UTF-8"));

    File zip = new File(tmp.getRoot(), "backup.hw");
    ZipUtil.compress(src.getPath(), zip.getPath());
    File target = tmp.newFolder("restored");
    ZipUtil.decompress(zip.getPath(), target.getPath());

    assertArrayEquals(big, Files.readAllBytes(new File(target, "sub/deeper/data.ldb").toPath()));
    assertArrayEquals("MANIFEST-1\n".getBytes("UTF-8"),
        Files.readAllBytes(new File(target, "CURRENT").toPath()));
    assertTrue(new File(target, "sub").isDirectory());
  }
}
