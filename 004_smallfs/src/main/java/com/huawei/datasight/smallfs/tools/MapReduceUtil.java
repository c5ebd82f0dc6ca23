package com.huawei.datasight.smallfs.tools;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ClassUtil;
import org.apache.hadoop.util.StringUtils;

/**
 * Ships the jars that hold the given classes with a MapReduce job (the "tmpjars" list).
 */
public final class MapReduceUtil {
  private static final Log LOG = LogFactory.getLog(MapReduceUtil.class);

  private MapReduceUtil() {}

  /**
   * Adds the jar of each class to "tmpjars", keeping the entries already there. A class loaded
   * from a directory rather than a jar is skipped.
   */
  public static void addDependencyJars(Configuration conf, Class<?>... classes)
      throws IOException {
    FileSystem localFs = FileSystem.getLocal(conf);
    Set<String> jars = new LinkedHashSet<String>(conf.getStringCollection("tmpjars"));
    for (Class<?> clazz : classes) {
      String jar = ClassUtil.findContainingJar(clazz);
      if (jar == null) {
        LOG.warn("No jar holds " + clazz.getName() + ", not added to the job");
        continue;
      }
      jars.add(localFs.makeQualified(new Path(jar)).toString());
    }
    if (!jars.isEmpty()) {
      conf.set("tmpjars", StringUtils.join(",", jars));
    }
  }
}
