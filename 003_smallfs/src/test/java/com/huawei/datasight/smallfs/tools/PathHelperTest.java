/*
 * Tests PathHelper's rewriting between sfs and hdfs paths, which keeps authority and path and
 * swaps only the scheme, and its helpers on plain path strings: child checks, filtering nested
 * paths, name, parent, join and retargeting.
 */
package com.huawei.datasight.smallfs.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

public class PathHelperTest {

  @Test
  public void rewritesSchemeBetweenHdfsAndSfsKeepingAuthorityAndPath() {
    Path sfs = new Path("sfs://nn:9000/a/b c/f.txt");
    // The space in "b c" and the authority nn:9000 survive; only the scheme changes.
    assertEquals(new Path("hdfs://nn:9000/a/b c/f.txt"), PathHelper.parseToHDFSPath(sfs));
    assertEquals(sfs, PathHelper.parseToSfilePath(new Path("hdfs://nn:9000/a/b c/f.txt")));
    assertEquals(new Path("sfs://nn:9000/x/y"),
        PathHelper.replaceToSfilePath(new Path("hdfs://nn:9000/a"), new Path("/x/y")));

    Path[] paths = { new Path("sfs://nn:9000/p1"), null, new Path("sfs:///p2") };
    Path[] hdfs = PathHelper.parseToHDFSPath(paths);
    assertEquals(new Path("hdfs://nn:9000/p1"), hdfs[0]);
    assertNull(hdfs[1]);
    assertEquals("hdfs", hdfs[2].toUri().getScheme());
    assertEquals("/p2", hdfs[2].toUri().getPath());

    FileStatus status = new FileStatus(1, false, 1, 1, 1, new Path("hdfs://nn:9000/d/f"));
    assertEquals(new Path("sfs://nn:9000/d/f"), PathHelper.parseToSfileFileStatus(status).getPath());
    // The cast picks the single-path overload, as a bare null fits both Path and Path[].
    assertNull(PathHelper.parseToHDFSPath((Path) null));
  }

  @Test
  public void childPathComparesWholeComponents() {
    // Whole components are compared: a path counts as its own child, /a/bc is not under /a/b
    // despite the shared prefix, and the child's scheme and authority are ignored.
    assertTrue(PathHelper.isChildPath(new Path("/a/b"), new Path("/a/b")));
    assertTrue(PathHelper.isChildPath(new Path("/a/b"), new Path("sfs://nn/a/b/c")));
    assertFalse(PathHelper.isChildPath(new Path("/a/b"), new Path("/a/bc")));
    assertFalse(PathHelper.isChildPath(new Path("/a/b"), new Path("/a")));
  }

  @Test
  public void filterChildKeepsOnlyOutermostPaths() {
    // "/m/a/b" goes as it lies under "/m/a"; "/m/ab" stays since "ab" is another component. Output
    // order is not promised, hence the sort.
    String[] kept = PathHelper.filterChild(new String[] { "/m/a/b", "/n", "/m/a", "/m/ab" });
    java.util.Arrays.sort(kept);
    assertArrayEquals(new String[] { "/m/a", "/m/ab", "/n" }, kept);
    assertArrayEquals(new String[] { "/only" }, PathHelper.filterChild(new String[] { "/only" }));
    // Empty input gives null, not an empty array.
    assertNull(PathHelper.filterChild(new String[0]));
  }

  @Test
  public void nameParentAndJoin() {
    assertEquals("f.txt", PathHelper.getName("/d/e/f.txt"));
    assertEquals("/d/e", PathHelper.parent("/d/e/f.txt"));
    // The root has no parent.
    assertNull(PathHelper.parent("/"));
    assertEquals("/d/e/f", PathHelper.path("/d/e", "f"));
    // Each source keeps its name under the target: /s/x becomes /t/x.
    assertArrayEquals(new Path[] { new Path("/t/x"), new Path("/t/y") },
        PathHelper.getDistPath(new Path[] { new Path("/s/x"), new Path("/r/y") }, new Path("/t")));
  }
}
