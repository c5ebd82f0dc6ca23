/*
 * Checks that every big file recorded in the FGC index for a directory tree still exists in the
 * underlying HDFS. doSFSCheck opens an FGC client and the configured file system, then keeps only
 * the argument paths that exist. It walks each of those trees with scanHdfs, which loads the FGC
 * mapping from small file to big file for each directory. scanHdfs strikes off every big file
 * found in a child ".sfs" directory and prints the remaining mappings as lost. The static
 * hasLostFile flag, set during the scan, makes the return code 1.
 */
package com.huawei.datasight.smallfs;

import com.huawei.datasight.smallfs.client.FGCRPCClient;
import com.huawei.datasight.smallfs.conf.SmallFSConfigKeys;
import com.huawei.datasight.smallfs.conf.SmallFSConfiguration;
import com.huawei.datasight.smallfs.meta.DualHashMap;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.tools.PathHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;

/**
 * Check the consistency between HDFS and FGC
 */
public final class SmallFSCheck {

    private static final String USAGE =
        "Usage: sfs fsck <path> ... \n\t<path>\tstart checking from these path\n";

    /**
     * scanHdfs sets this when a mapping is left unmatched, and nothing in this class clears it.
     * Within one JVM it therefore covers every path checked.
     */
    private static boolean hasLostFile = false;

    static {
        SmallFSConfiguration.init();
    }

    private SmallFSCheck() {

    }

    protected static int doSFSCheck(String[] args) throws IOException {
        Configuration conf = new SmallFSConfiguration();
        return doSFSCheck(args, conf);
    }

    /**
     * Both resources close through try-with-resources, the file system before the FGC client. The
     * method returns -1 when no given path exists, 1 when any lost big file was printed, and 0
     * otherwise.
     */
    protected static int doSFSCheck(String[] args, Configuration conf) throws IOException {
        // connect to FGC for the file index meta data
        try (FGCRPCClient fgcClient = new FGCRPCClient(conf)) {
            try (FileSystem fs = FileSystem.get(conf)) {
                FileSystem dfs = validateFS(fs);

                ArrayList<String> checkPath = new ArrayList<String>();
                String[] fp = PathHelper.filterChild(args);
                if (null != fp) {
                    for (String smallFilePath : fp) {
                        if (!dfs.exists(new Path(smallFilePath))) {
                            System.out.println("Path: " + smallFilePath + " isn't exist!");
                        } else {
                            checkPath.add(smallFilePath);
                        }
                    }
                }

                if (checkPath.isEmpty()) {
                    System.out.println(USAGE + "\n");
                    return -1;
                }
                System.out.println("Small file path  ==>  Lost big file path");
                System.out.println("=========================================");

                Stack<Path> dirStack = new Stack<Path>();
                for (String smallFilePath : checkPath) {
                    // Push the checked path into directory stack
                    if (!smallFilePath.endsWith(".sfs")) {
                        dirStack.push(new Path(smallFilePath));
                    }
                    scanHdfs(dfs, fgcClient, dirStack);
                }

                if (hasLostFile) {
                    return 1;
                }
            }
        }
        return 0;
    }

    public static void main(String[] args) throws IOException {
        if (null == args || args.length == 0) {
            System.out.println(USAGE + "\n");
            System.exit(-1);
        }
        System.exit(doSFSCheck(args));
    }

    /**
     * With the sfs scheme, the check reads the first raw file system behind SmallFileSystem, so
     * listings show the real ".sfs" directories. Any scheme other than sfs or hdfs is rejected.
     */
    private static FileSystem validateFS(FileSystem fs) throws IOException {
        if (fs.getScheme().equals("sfs")) {
            return ((SmallFileSystem) fs).getRawSystems()[0];
        } else if (fs.getScheme().equals("hdfs")) {
            return fs;
        } else {
            throw new IOException(
                "Small file system only support hdfs or sfs, but find schema uri: " + fs.getUri());
        }
    }

    /**
     * Walks depth-first with the stack instead of recursion. Plain files are ignored; only
     * directories and their ".sfs" children matter.
     */
    private static void scanHdfs(FileSystem fs, FGCRPCClient fgcClient, Stack<Path> dirStack)
        throws IOException {
        while (!dirStack.empty()) {
            Path dir = dirStack.pop();
            // TODO judge the path it is or not a directory ?
            if (!fs.exists(dir)) {
                continue;
            }
            RemoteIterator<FileStatus> it = fs.listStatusIterator(dir);
            DualHashMap dualMap = getFileIndexMap(fgcClient, dir.toUri().getPath());

            while (it.hasNext()) {
                FileStatus stat = it.next();
                if (stat.isDirectory()) {
                    if (stat.getPath().getName().equals(".sfs")) {
                        RemoteIterator<FileStatus> bigIt = fs.listStatusIterator(stat.getPath());
                        while (bigIt.hasNext()) {
                            // Each big file present under ".sfs" is passed to removeValue, so
                            // whatever is still in the map afterwards points to big files that
                            // were not found.
                            checkBigFile(bigIt.next().getPath().toUri().getPath(), dualMap);
                        }
                    } else {
                        dirStack.push(stat.getPath());
                    }
                }
            }

            // A null map means FGC has no index for this directory, so nothing is reported for it.
            if (dualMap != null && !dualMap.isEmpty()) {
                Iterator<Map.Entry<String, String>> metaIt = dualMap.getKVItrerator();
                while (metaIt.hasNext()) {
                    Map.Entry<String, String> entry = metaIt.next();
                    hasLostFile = true;
                    System.out.println(entry.getKey() + " ==> " + entry.getValue());
                }
            }
        }
    }

    /**
     * Reads the index page by page. The first call starts at null, and each later call starts at
     * the last key of the previous page in the order that map iterates. If keys "a" and "b" come
     * back first, the next request passes "b". The loop stops on a null or empty page. A null
     * first page yields null, and an empty first page yields an empty map.
     */
    private static DualHashMap getFileIndexMap(FGCRPCClient fgcClient, String path)
        throws IOException {
        // get inode meta first, return null if it does not exist
        Map<String, FileIndexMeta> page = fgcClient.listFileIndexMeta(path, null,
            SmallFSConfigKeys.DEFAULT_PER_GETLISTMETA);
        if (page == null) {
            return null;
        }
        DualHashMap map = new DualHashMap();
        if (page.size() == 0) {
            return map;
        }

        do {
            String nextStart = null;
            for (Map.Entry<String, FileIndexMeta> entry : page.entrySet()) {
                map.put(entry.getKey(), entry.getValue().getFilePath());
                nextStart = entry.getKey();
            }
            page = fgcClient.listFileIndexMeta(path, nextStart,
                SmallFSConfigKeys.DEFAULT_PER_GETLISTMETA);
        } while (page != null && page.size() != 0);
        return map;
    }

    private static void checkBigFile(String path, DualHashMap map)
        throws IllegalArgumentException, IOException {
        // A null map means there is no index for the directory, so there is nothing to strike off.
        if (map != null) {
            map.removeValue(path);
        }
    }

}
