/*
 * Converts Hadoop Paths between the hdfs and sfs schemes by rebuilding each URI with a new scheme
 * while keeping user info, host, port, path, query and fragment, and offers string helpers for
 * names, parents and ancestry. isChildPath compares paths segment by segment, and filterChild
 * builds on it to drop any path already covered by an ancestor in the same list. The methods keep
 * no state. The conversion methods and filterChild return null for null input, while the other
 * helpers expect non-null arguments.
 */
package com.huawei.datasight.smallfs.tools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

public final class PathHelper
{
    private static final Log LOG = LogFactory.getLog(PathHelper.class);

    private PathHelper() {

    }

    /**
     * Convert sfs://xxxxxx/a/b/c to Path[hdfs://xxxxx/a/b/c ]
     */
    public static Path parseToHDFSPath(Path path) {
        if (null == path) {
            return null;
        }
        URI uri = path.toUri();

        URI hdfsUri;
        try {
            // A URISyntaxException here is rethrown unchecked as IllegalArgumentException; for
            // example, a relative path such as a/b cannot be combined with the hdfs scheme.
            hdfsUri = new URI("hdfs", uri.getUserInfo(), uri.getHost(),
                    uri.getPort(), uri.getPath(), uri.getQuery(),
                    uri.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }

        return new Path(hdfsUri);
    }

    /**
     * Convert each non-null path in the array to an hdfs:// path, in place.
     */
    public static Path[] parseToHDFSPath(Path[] path) {

        if (null == path) {
            return null;
        }

        // Rewrites the caller's array in place and returns that same array. Null slots stay null,
        // and if one element fails, the elements before it are already converted.
        for (int i = 0; i < path.length; i++) {
            Path prePath = path[i];
            if (prePath == null)
                continue;

            URI uri = prePath.toUri();
            try {
                path[i] = new Path(new URI("hdfs", uri.getUserInfo(),
                        uri.getHost(), uri.getPort(), uri.getPath(),
                        uri.getQuery(), uri.getFragment()));
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return path;
    }

    /**
     * Convert path to sfs://xxxxx/a/b
     */
    public static Path parseToSfilePath(Path path) {

        if (null == path) {
            return null;
        }

        URI uri = path.toUri();

        URI sfileUri;
        try {
            sfileUri = new URI("sfs", uri.getUserInfo(), uri.getHost(),
                    uri.getPort(), uri.getPath(), uri.getQuery(),
                    uri.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }

        return new Path(sfileUri);
    }

    /**
     * replace to sfile path. make sure both parameters are with schema
     * 
     * @param src
     *            hdfs or sfs
     * @param sfPath
     *            sfs or raw path
     */
    public static Path replaceToSfilePath(Path src, Path sfPath) {

        if (src == null || sfPath == null) {
            return null;
        }

        URI uri = src.toUri();

        URI sfileUri;
        try {
            sfileUri = new URI("sfs", uri.getUserInfo(), uri.getHost(),
                    uri.getPort(), sfPath.toUri().getPath(), uri.getQuery(),
                    uri.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }

        return new Path(sfileUri);
    }

    /**
     * replace to sfile fileStatus.
     */
    public static FileStatus parseToSfileFileStatus(FileStatus fs) {
        if (fs == null) {
            return null;
        }
        URI uri = fs.getPath().toUri();
        Path path;
        try {
            path = new Path(new URI("sfs", uri.getUserInfo(), uri.getHost(),
                    uri.getPort(), uri.getPath(), uri.getQuery(),
                    uri.getFragment()));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
        // The FileStatus passed in is modified and returned, not copied, so every holder of it
        // sees the sfs path.
        fs.setPath(path);
        return fs;
    }

    /**
     * check is it a child path
     */
    public static boolean isChildPath(Path parent, Path child) {
        // Only the path parts are compared, so scheme and authority are ignored.
        String parentPath = parent.toUri().getPath();
        String childPath = child.toUri().getPath();
        String[] parentStrings = parentPath.split("/");
        String[] childStrings = childPath.split("/");

        // Because whole segments are compared, /a/bc is not a child of /a/b, and a path counts as
        // a child of itself. Splitting "/" yields no segments, so root is a parent of every path.
        if (childStrings.length < parentStrings.length) {
            return false;
        }

        for (int i = 0; i < parentStrings.length; i++) {

            if (!parentStrings[i].equals(childStrings[i])) {
                return false;
            }
        }
        return true;
    }

    public static String getName(String path) {
        // With no slash, lastIndexOf gives -1 and the whole string is returned; a trailing slash
        // yields an empty name.
        int slash = path.lastIndexOf("/");
        return path.substring(slash + 1);
    }

    public static String path(String parent, String cur) {
        // Joins through Hadoop Path resolution and keeps only the path part, dropping any scheme
        // or authority.
        return new Path(parent, cur).toUri().getPath();
    }

    public static String parent(String path) {

        Path parent = new Path(path).getParent();

        // getParent returns null for root, and that null is passed on to the caller.
        return parent == null ? null : parent.toUri().getPath();
    }

    /**
     * Get Destination path
     */
    public static Path[] getDistPath(Path[] paths, Path parent) {
        // Result index i pairs with input index i: each source's last name component is placed
        // under parent, so /x/f1 with parent /out gives /out/f1.
        Path[] dst = new Path[paths.length];
        for (int i = 0; i < paths.length; i++) {
            dst[i] = new Path(parent, paths[i].getName());
        }
        return dst;
    }

    /**
     * Filter the paths, if one of them is a child of others, the child will be
     * ignored.
     */
    public static String[] filterChild(String[] paths) {
        // Null and empty input both return null; a single path comes back in a new one-element
        // array.
        if (paths == null || paths.length == 0)
            return null;

        if (paths.length == 1) {
            return new String[] { paths[0] };
        }

        // Sorts the caller's array in place, longest first, so a shorter ancestor of paths[i] lies
        // at a later index. Duplicates count as children of each other, so all but the last copy
        // are dropped.
        Arrays.sort(paths, new Comparator<String>() {

            public int compare(String o1, String o2) {

                return o2.length() - o1.length();
            }
        });
        ArrayList<String> listPaths = new ArrayList<String>();
        for (int i = 0; i < paths.length; i++) {
            String first = paths[i];
            boolean isChild = false;
            // With input /a, /a/b, /c, the stable sort gives /a/b, /a, /c. /a/b then finds /a
            // later in the array and is dropped, leaving /a and /c.
            for (int j = i + 1; j < paths.length; j++) {
                String second = paths[j];
                if (isChildPath(new Path(second), new Path(first))) {
                    isChild = true;
                    break;
                }
            }
            if (!isChild) {
                listPaths.add(first);
            } else {
                LOG.warn("Path " + first
                        + " is ignored, as parent folder already exists");
            }
        }

        return listPaths.toArray(new String[listPaths.size()]);

    }
}
