package com.huawei.datasight.smallfs;

import com.google.common.annotations.VisibleForTesting;
import com.huawei.datasight.smallfs.client.FGCRPCClient;
import com.huawei.datasight.smallfs.conf.SmallFSConfigKeys;
import com.huawei.datasight.smallfs.conf.SmallFSConfiguration;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.meta.FileMetaStatus;
import com.huawei.datasight.smallfs.security.SFSDelegationTokenIdentifier;
import com.huawei.datasight.smallfs.tools.PathHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsServerDefaults;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Progressable;

/**
 * Defines the 'sfs' protocol and optimizes hdfs small file operations.
 * Associated with FGC, it maps small file operations onto the merged big files.
 */
public final class SmallFileSystem extends FileSystem
{
    
    private static final Log LOG = LogFactory.getLog(SmallFileSystem.class);
    
    /**
     * FileSystem supported scheme is 'sfs'. definded constant
     */
    public static final String SCHEME = "sfs";
    
    /**
     * Runs once when the class loads, before any instance is initialized.
     */
    static
    {
        SmallFSConfiguration.init();
    }

    private URI uri;

    // hdfs filesystem
    private DistributedFileSystem fs;

    // fgc rpcclient
    private FGCRPCClient fgcClient = null;

    private BFileStatusCache bFileStatusCache = new BFileStatusCache();

    @Override
    public void close() throws IOException {
        // Each resource is closed even when an earlier close fails. Failures are counted and
        // reported as one IOException after everything has been attempted.
        int count = 0;
        try {
            super.close();
        } catch (Throwable e) {
            LOG.warn("Close SmallFileSystem failed", e);
            count++;
        }
        if (fs != null) {
            try {
                fs.close();
            } catch (Throwable e) {
                LOG.warn("Close FileSystem failed", e);
                fs = null;
                count++;
            }
        }
        if (fgcClient != null) {
            try {
                fgcClient.close();
            } catch (Throwable e) {
                LOG.warn("Close FGC Client failed", e);
                fgcClient = null;
                count++;
            }
        }
        if(count != 0) {
        	throw new IOException("Close got some error, please check the service.");
        }
    }


    @Override
    public FSDataOutputStream append(Path path, int bufferSize,
            Progressable progress) throws IOException
    {
        // if the file is merged, we cannot append to it
        if (isMergedFile(path))
        {
            throw new SmallFSUnsupportException(
                    "The merged file does not support append");
        }
        Path hdfsPath = PathHelper.parseToHDFSPath(path);
        return fs.append(hdfsPath, bufferSize, progress);
    }


    @Override
    public FSDataOutputStream create(Path path, FsPermission permission,
            boolean overwrite, int bufferSize, short replication,
            long blockSize, Progressable progress) throws IOException
    {
        // change sfile path to hdfs path
        Path hdfsPath = PathHelper.parseToHDFSPath(path);

        // merged file can not create.
        FileMetaStatus fileMetaStatus = fgcClient.getFileMetaStatus(path.toUri()
                .getPath());
        if (fileMetaStatus != null && fileMetaStatus.isMergedFile())
        {
            // if overwrite is false, then throw FileAlreadyExistsException
            if (!overwrite)
            {
                throw new FileAlreadyExistsException(
                        path.toUri().getPath() + " already exists");
            }
            else
            {
                // if overwrite is true, then delete old file
                delete(path, true);
            }
        }

        // This check uses the status fetched before any delete above.
        if (isMergedParentFile(fileMetaStatus))
        {
            throw new AccessControlException(
                    "Parent path is a merged file, doesn't have EXECUTE permission!");
        }
        return fs.create(hdfsPath,
                permission,
                overwrite,
                bufferSize,
                replication,
                blockSize,
                progress);
    }


    FileSystem[] getRawSystems()
    {
        return new FileSystem[] { fs };
    }


    @Override
    public long getDefaultBlockSize()
    {
        return fs.getDefaultBlockSize();
    }


    @Override
    public short getDefaultReplication()
    {
        return fs.getDefaultReplication();
    }


    @Override
    public BlockLocation[] getFileBlockLocations(FileStatus file, long start,
            long len) throws IOException
    {
        // A null status gives null, not an exception.
        if (file == null)
        {
            return null;
        }
        return getFileBlockLocations(file.getPath(), start, len);
    }


    @Override
    public BlockLocation[] getFileBlockLocations(final Path path,
            final long start, long len) throws IOException
    {
        // Negative arguments are rejected before any metadata lookup.
        if (start < 0 || len < 0)
        {
            throw new IllegalArgumentException("Invalid start or len parameter");
        }
        // parse sfile path to hdfs path
        Path hdfsPath = PathHelper.parseToHDFSPath(path);
        FileIndexMeta fileIndexMeta = getFileIndexMeta(path);
        if (fileIndexMeta != null)
        {
            // if len > small file' real length, then use the real length
            long smallFileLen = fileIndexMeta.getLength();
            // Clamps len to what is left of the small file after start, e.g. len Long.MAX_VALUE
            // from start 0 becomes the stored length.
            if (len > smallFileLen - start)
            {
                len = Math.max(0, smallFileLen - start);
            }
            // Small file BlockLocation is calculated by bigfile's locations.
            Path bigFilePath = new Path(fileIndexMeta.getFilePath());
            // parse sfile path to hdfs path
            Path bigFileHdfsPath = PathHelper.parseToHDFSPath(bigFilePath);
            // The index offset shifts the requested range into big-file coordinates before HDFS is
            // asked.
            BlockLocation[] locations = fs.getFileBlockLocations(bigFileHdfsPath,
                    start + fileIndexMeta.getOffset(),
                    len);
            return fixBlockLocations(locations, start, len,
                    fileIndexMeta.getOffset());
        }
        // Not a small file case.
        return fs.getFileBlockLocations(hdfsPath, start, len);
    }


    @Override
    public Path getHomeDirectory()
    {
        Path hdfsPath = fs.getHomeDirectory();
        // change to sfile path
        return PathHelper.parseToSfilePath(hdfsPath);
    }


    @Override
    public String getScheme()
    {
        return SCHEME;
    }


    @Override
    public FsServerDefaults getServerDefaults() throws IOException
    {
        return fs.getServerDefaults();
    }


    /**
     * called by FileSystem.get();
     */
    @Override
    public void initialize(URI name, Configuration conf) throws IOException
    {
        super.initialize(name, conf);
        // change scheme to hdfs to initialize DistributedFileSystem
        Configuration hdfsConf = new Configuration(conf);
        hdfsConf.set(FS_DEFAULT_NAME_KEY, hdfsConf.get(FS_DEFAULT_NAME_KEY)
                .replaceFirst(SCHEME, "hdfs"));
        URI underLyingURI = decodeURI(name);
        // The cast requires the underlying scheme to resolve to HDFS; any other FileSystem class
        // fails here.
        fs = (DistributedFileSystem) FileSystem.get(underLyingURI, hdfsConf);
        // Only the scheme and authority are kept, and the path of the given URI is dropped.
        uri = URI.create(name.getScheme() + "://" + name.getAuthority());
        fgcClient = new FGCRPCClient(conf);
    }


    @Override
    public void setOwner(Path path, String username, String groupname)
            throws IOException
    {
        if (isMergedFile(path))
        {
            throw new SmallFSUnsupportException(
                    "Merged file does not support setOwner");
        }
        Path hdfsPath = PathHelper.parseToHDFSPath(path);
        fs.setOwner(hdfsPath, username, groupname);
    }


    @Override
    public void setPermission(Path path, FsPermission permission)
            throws IOException
    {
        if (isMergedFile(path))
        {
            throw new SmallFSUnsupportException(
                    "Merged file does not support setPermission");
        }
        Path hdfsPath = PathHelper.parseToHDFSPath(path);
        fs.setPermission(hdfsPath, permission);
    }


    @Override
    public boolean setReplication(Path path, short replication)
            throws IOException
    {
        FileIndexMeta fileIndexMeta = getFileIndexMeta(path);
        if (fileIndexMeta != null)
        {
            // Replication is a property of the shared big file, so this changes it for every small
            // file merged into it.
            Path bigFilePath = PathHelper
                    .parseToHDFSPath(new Path(fileIndexMeta.getFilePath()));
            return fs.setReplication(bigFilePath, replication);
        }
        else
        {
            Path hdfsPath = PathHelper.parseToHDFSPath(path);
            return fs.setReplication(hdfsPath, replication);
        }
    }


    @Override
    public void setTimes(Path path, long mtime, long atime) throws IOException
    {
        if (isMergedFile(path))
        {
            throw new SmallFSUnsupportException(
                    "Merged file does not support setTimes");
        }
        Path hdfsPath = PathHelper.parseToHDFSPath(path);
        fs.setTimes(hdfsPath, mtime, atime);
    }


    @Override
    public boolean delete(Path path, boolean recursive) throws IOException
    {
        // Deletion is left entirely to FGC, using only the path component; the scheme and
        // authority are dropped.
        return fgcClient.delete(path.toUri().getPath(), recursive);
    }


    @Override
    public FileStatus getFileStatus(Path path) throws IOException
    {
        // sfile path to hdfs path
        Path hdfsPath = PathHelper.parseToHDFSPath(path);
        FileStatus fileStatus;
        try
        {
            fileStatus = fs.getFileStatus(hdfsPath);
        }
        catch (FileNotFoundException e)
        {
            // HDFS is asked first. The FGC index is consulted only when HDFS has no such path, so
            // a real HDFS file with the same name wins over a merged entry.
            FileIndexMeta fileIndexMeta = getFileIndexMeta(path);
            if (fileIndexMeta != null)
            {
                try {
                    return getFileStatus(path, fileIndexMeta);
				} catch (FileNotFoundException ioe) {
					// bigfile is missing, throw the original exception
					throw e;
				}
            }

            throw e;
        }

        // change to sfile file status
        return PathHelper.parseToSfileFileStatus(fileStatus);
    }


    /**
     * get merged file status by using fileIndexMeta and bigfile status
     */
    private FileStatus mkMergedFileStatus(Path path,
            FileIndexMeta fileIndexMeta, FileStatus bigFileStatus)
            throws IOException
    {
        Path sysmlink = null;
        if (bigFileStatus.isSymlink())
        {
            sysmlink = bigFileStatus.getSymlink();
        }
        // Only the length and the file/dir flag come from the index. Replication, block size,
        // times, permission, owner and group are the big file's, which is why setOwner,
        // setPermission and setTimes reject merged files.
        return new FileStatus(fileIndexMeta.getLength(),
                false,
                bigFileStatus.getReplication(),
                bigFileStatus.getBlockSize(),
                bigFileStatus.getModificationTime(),
                bigFileStatus.getAccessTime(),
                bigFileStatus.getPermission(),
                bigFileStatus.getOwner(),
                bigFileStatus.getGroup(),
                sysmlink,
                PathHelper.replaceToSfilePath(bigFileStatus.getPath(), path));
    }


    /**
     * get merged file status by bigFile status
     */
    private FileStatus getFileStatus(Path path, FileIndexMeta fileIndexMeta)
            throws IOException
    {
        Path bigFilePath = new Path(fileIndexMeta.getFilePath());
        FileStatus bigFileStatus = fs.getFileStatus(bigFilePath);
        return mkMergedFileStatus(path, fileIndexMeta, bigFileStatus);
    }


    private FileStatus getFileStatusByCache(String src,
            FileIndexMeta fileIndexMeta) throws IOException
    {
        if (fileIndexMeta == null)
        {
            return null;
        }
        Path path = new Path(src);
        // Get file status by BFileStatus
        Path bigFilePath = new Path(fileIndexMeta.getFilePath());
        // get cache status of file
        FileStatus bigFileStatus = bFileStatusCache
                .getBFileStatus(bigFilePath);
        // Only a successful lookup is cached. A missing big file returns null on every call and is
        // retried next time.
        if (bigFileStatus == null)
        {
            // get file status and add to cache.
            // if the file is not found, bigfile may have been deleted
            try {
                bigFileStatus = fs.getFileStatus(bigFilePath);
                bFileStatusCache.addBFileStatus(bigFilePath, bigFileStatus);
            } catch (FileNotFoundException e) {
				return null; // bigfile absent
            }
        }
        return mkMergedFileStatus(path, fileIndexMeta, bigFileStatus);
    }


    public URI getUri()
    {
        return uri;
    }

    protected int getDefaultPort()
    {
        // -1 is java.net.URI's value for an undefined port, so no default port is filled in.
        return -1;
    }


    @Override
    public Path getWorkingDirectory()
    {
        // change to sfile path
        Path hdfsPath = fs.getWorkingDirectory();
        return PathHelper.parseToSfilePath(hdfsPath);
    }


    @Override
    public Token<SFSDelegationTokenIdentifier> getDelegationToken(String renewer)
            throws IOException
    {
        Text renewerText;
        if (renewer == null)
        {
            renewerText = null;
        }
        else
        {
            renewerText = new Text(renewer);
        }
        return fgcClient.getDelegationToken(renewerText);
    }


    public Token<SFSDelegationTokenIdentifier> getStandbyDelegationToken(
            String renewer) throws IOException
    {
        Text renewerText;
        if (renewer == null)
        {
            renewerText = null;
        }
        else
        {
            renewerText = new Text(renewer);
        }
        return fgcClient.getStandbyDelegationToken(renewerText);
    }


    @Override
    public Token<?>[] addDelegationTokens(String renewer, Credentials credentials)
            throws IOException
    {
        // A fresh Credentials lets lookups work when none is given. The caller then only sees the
        // returned tokens.
        if (credentials == null)
        {
            credentials = new Credentials();
        }
        final List<Token<?>> tokens = new ArrayList<Token<?>>();
        collectDelegationTokens(renewer, credentials, tokens);
        return tokens.toArray(new Token<?>[tokens.size()]);
    }


    private void collectDelegationTokens(final String renewer,
            final Credentials credentials, final List<Token<?>> tokens)
            throws IOException
    {
        final String serviceName = getCanonicalServiceName();
        if (serviceName != null)
        {
            final Text service = new Text(serviceName);
            // A token is fetched only when the credentials hold none for this service. It is added
            // both to the result and to the credentials, so a repeated call returns no duplicates.
            Token<?> token = credentials.getToken(service);
            if (token == null)
            {
                token = getDelegationToken(renewer);
                if (token != null)
                {
                    tokens.add(token);
                    credentials.addToken(service, token);
                }
            }
        }
        final String standbyServiceName = getStandbyCanonicalServiceName();
        if (standbyServiceName != null)
        {
            final Text service = new Text(standbyServiceName);
            Token<?> token = credentials.getToken(service);
            if (token == null)
            {
                token = getStandbyDelegationToken(renewer);
                if (token != null)
                {
                    tokens.add(token);
                    credentials.addToken(service, token);
                }
            }
        }
        // Add Token for child FileSystem
        boolean result = Collections.addAll(tokens,
                fs.addDelegationTokens(renewer, credentials));
        // addAll also returns false when the child adds no tokens, e.g. because the credentials
        // already hold them.
        if (!result)
        {
            LOG.warn("Add child file system's tokens failed!");
        }
    }


    @Override
    public void access(Path path, FsAction mode)
            throws IOException
    {
        Path hdfsPath = PathHelper.parseToHDFSPath(path);
        FileIndexMeta fileIndexMeta = getFileIndexMeta(path);
        if (fileIndexMeta != null)
        {
            // small file uses the big file to perform permission check
            hdfsPath = new Path(fileIndexMeta.getFilePath());
        }
        fs.access(hdfsPath, mode);
    }


    @Override
    public String getCanonicalServiceName()
    {
        // The service name comes from the active FGC service, not HDFS, so sfs tokens are keyed
        // apart from the child's HDFS tokens.
        return fgcClient.getActiveServiceName().toString();
    }


    public String getStandbyCanonicalServiceName()
    {
        Text sn = fgcClient.getStandbyServiceName();
        if (null != sn)
        {
            return sn.toString();
        }
        else
        {
            return "";
        }
    }


    @Override
    public FileStatus[] listStatus(Path path) throws IOException
    {
        // list file status of the hdfs path, then add the merged small files
        // whose metadata is only known by fgc
        FileStatus curStatus = getFileStatus(path);
        // a file, just return its status
        if (curStatus.isFile())
        {
            return new FileStatus[] { curStatus };
        }
        else
        {
            Path hdfsPath = PathHelper.parseToHDFSPath(path);
            // change to hdfs path
            FileStatus[] fileInHDFS = fs.listStatus(hdfsPath);
            // list fileStatus to list and filter .sfs file
            ArrayList<FileStatus> resultFileStatusList = new ArrayList<FileStatus>();
            
            resultFileStatusList.addAll(Arrays.asList(fileInHDFS));

            // Drops the ".sfs" entries by name and rewrites every other HDFS path to the sfs form.
            // The merged-file keys below are matched against these rewritten paths.
            for (Iterator<FileStatus> iterator = resultFileStatusList.iterator(); iterator
                    .hasNext();)
            {
                FileStatus fileStatus = iterator.next();
                // filter .sfs file, don't return this type.
                if (".sfs".equals(fileStatus.getPath().getName()))
                {
                    iterator.remove();
                }
                else
                {
                    // replace to original path as input.
                    fileStatus.setPath(PathHelper.parseToSfilePath(fileStatus.getPath()));
                }
            }

            // get metadata from fgc start key is null
            Map<String, FileIndexMeta> fileindexMetaMap = listFileIndexMetaInternal(path);
            if (fileindexMetaMap == null || fileindexMetaMap.size() == 0)
            {
                // the dir has no merged file.
                FileStatus[] resultStatuses = new FileStatus[resultFileStatusList
                        .size()];
                resultFileStatusList.toArray(resultStatuses);
                return resultStatuses;
            }

            //remove the same status with hdfs status according to fileIndexMeta.
            for (FileStatus fileStatus : resultFileStatusList)
            {
                if (fileindexMetaMap
                        .get(fileStatus.getPath().toUri().getPath()) != null)
                {
                    fileindexMetaMap.remove(fileStatus.getPath().toUri().getPath());
                }
            }
            
            // all small file has already been got by hdfs
            if (fileindexMetaMap.size() == 0)
            {
                FileStatus[] resultStatuses = new FileStatus[resultFileStatusList.size()];
                resultFileStatusList.toArray(resultStatuses);
                return resultStatuses;
            }

            // use fileindexMetaMap to get small file status by their big file
            boolean bigFileMissing = false;
            // A merged entry whose big file is missing is left out of the result. It is reported
            // by one error log after the loop, not by an exception.
            for (Map.Entry<String, FileIndexMeta> metaEntry : fileindexMetaMap.entrySet())
            {
                FileStatus fileStatus = getFileStatusByCache(metaEntry.getKey(),
                        metaEntry.getValue());
                if (null != fileStatus)
                {
                    resultFileStatusList.add(fileStatus);
                }
                else
                {
                    bigFileMissing = true;
                }
            }

            if (bigFileMissing)
            {
                LOG.error("Big files missing. Run fsck for consistency check");
            }
            // sort the status list by path.
            FileStatus[] resultStatuses = new FileStatus[resultFileStatusList
                    .size()];
            resultFileStatusList.toArray(resultStatuses);
            // Only this path sorts the result, using FileStatus ordering by path. The earlier
            // returns keep HDFS listing order.
            Arrays.sort(resultStatuses);
            return resultStatuses;
        }
    }


    @Override
    public boolean mkdirs(Path path, FsPermission permission) throws IOException
    {
        // change to hdfs path
        Path hdfsPath = PathHelper.parseToHDFSPath(path);

        // can't makedir a merged file, and fail if the parent
        // path is a merged file.
        FileMetaStatus fileMetaStatus = fgcClient
                .getFileMetaStatus(path.toUri().getPath());
        // A merged file occupies this path in FGC even though HDFS may not show it.
        if (fileMetaStatus != null && fileMetaStatus.isMergedFile())
        {
            throw new FileAlreadyExistsException(path.toUri().getPath());
        }

        if (isMergedParentFile(fileMetaStatus))
        {
            throw new AccessControlException(
                    "Parent path is a merged file, doesn't have EXECUTE permission!");
        }
        return fs.mkdirs(hdfsPath, permission);
    }


    @Override
    public FSDataInputStream open(Path path, int bufferSize) throws IOException {
        FileIndexMeta fileIndexMeta = getFileIndexMeta(path);
        if (fileIndexMeta != null)
        {
            Path bigFilePath = new Path(fileIndexMeta.getFilePath());
            long offset = fileIndexMeta.getOffset();
            long len = fileIndexMeta.getLength();

            // The stream is bounded by the index entry: len bytes starting at offset inside the
            // big file.
            return new SmallFSDataInputStream(fs, bigFilePath, offset, len,
                    bufferSize);
        }
        Path hdfsPath = PathHelper.parseToHDFSPath(path);

        return fs.open(hdfsPath, bufferSize);
    }


    @Override
    public boolean rename(Path src, Path dst) throws IOException
    {
        if (src == null)
        {
            throw new NullPointerException("Src path is null!");
        }
        if (dst == null)
        {
            throw new NullPointerException("Dst path is null!");
        }
        Path srcHdfsPath = PathHelper.parseToHDFSPath(src);
        Path dstHdfsPath = PathHelper.parseToHDFSPath(dst);

        // can't rename a merged file or a merged dir
        FileMetaStatus srcFileMetaStatus = fgcClient
                .getFileMetaStatus(src.toUri().getPath());
        FileMetaStatus dstFileMetaStatus = fgcClient
                .getFileMetaStatus(dst.toUri().getPath());

        // Both statuses are fetched from FGC before HDFS is touched. A merged file or merged dir
        // is never moved.
        if (srcFileMetaStatus != null && srcFileMetaStatus.isMergedFile())
        {
            throw new SmallFSUnsupportException(
                    "Can't move a merged file.");
        }
        // don't support move merged dir to anywhere
        if (srcFileMetaStatus != null && srcFileMetaStatus.isMergedDir())
        {
            throw new SmallFSUnsupportException(
                    "Can't move a merged dir.");
        }

        // if dst is a merged dir, the small file can be moved to this dir.
        if (dstFileMetaStatus != null && dstFileMetaStatus.isMergedDir())
        {
            // dst path is src name.
            Path targetPath = new Path(dst, src.getName());
            // check target path is already exists.
            FileMetaStatus targetFileMetaStatus = fgcClient
                    .getFileMetaStatus(targetPath.toUri().getPath());
            // rename fails when the target path is a merged file
            return (targetFileMetaStatus == null
                    || !targetFileMetaStatus.isMerged())
                    && fs.rename(srcHdfsPath, dstHdfsPath);

        }
        // not merged dir and merged file
        return (dstFileMetaStatus == null
                || !dstFileMetaStatus.isMergedFile())
                && fs.rename(srcHdfsPath, dstHdfsPath);
    }


    @Override
    public void setWorkingDirectory(Path new_dir)
    {
        // do nothing.
    }


    @Override
    public Configuration getConf()
    {
        // This is the HDFS instance's configuration, not the one passed to initialize.
        return fs.getConf();
    }


    @Override
    public Path getInitialWorkingDirectory()
    {
        return getWorkingDirectory();
    }


    @Override
    public FsStatus getStatus(Path path) throws IOException
    {
        Path hdfsPath = PathHelper.parseToHDFSPath(path);
        FileIndexMeta fileIndexMeta = getFileIndexMeta(path);
        // Reports status for the big file holding the small file.
        if (fileIndexMeta != null)
        {
            hdfsPath = PathHelper
                    .parseToHDFSPath(new Path(fileIndexMeta.getFilePath()));
        }
        return fs.getStatus(hdfsPath);
    }


    @Override
    protected void checkPath(Path path)
    {
        // A path with no scheme, with sfs, or with the underlying HDFS scheme is accepted. The
        // authority is not compared.
        String scheme = path.toUri().getScheme();
        if (scheme != null && !scheme.equals(SCHEME)
                && !scheme.equals(fs.getScheme()))
        {
            throw new IllegalArgumentException(
                    "Wrong FS: " + path + ", expected: " + getUri());
        }
    }


    @Override
    public Path resolvePath(final Path p) throws IOException
    {
        // Resolution goes through getFileStatus, so merged small files resolve as well. A missing
        // path throws FileNotFoundException.
        checkPath(p);
        return getFileStatus(p).getPath();
    }


    @Override
    public void setVerifyChecksum(boolean verifyChecksum)
    {
        fs.setVerifyChecksum(verifyChecksum);
    }


    @Override
    public FileChecksum getFileChecksum(Path path, long length)
            throws IOException
    {
        // A checksum of the big file would not match the small file's bytes, so merged files are
        // refused.
        if (isMergedFile(path))
        {
            throw new SmallFSUnsupportException(
                    "Merged file does not support getFileChecksum");
        }
        Path hdfsPath = PathHelper.parseToHDFSPath(path);
        return fs.getFileChecksum(hdfsPath, length);
    }


    @Override
    public FSDataOutputStream createNonRecursive(Path path,
            FsPermission permission, EnumSet<CreateFlag> flags, int bufferSize,
            short replication, long blockSize, Progressable progress)
            throws IOException
    {
        // change sfile path to hdfs path
        Path hdfsPath = PathHelper.parseToHDFSPath(path);

        // merged file can not be overwritten.
        if (isMergedFile(path))
        {
            // if overwrite is false, then throw FileAlreadyExistsException
            if (!flags.contains(CreateFlag.OVERWRITE))
            {
                throw new FileAlreadyExistsException(
                        path.toUri().getPath() + " already exists");
            }
            else
            {
                // if overwrite is true, then delete old file
                delete(path, true);
            }
        }
        return fs.createNonRecursive(hdfsPath,
                permission,
                flags,
                bufferSize,
                replication,
                blockSize,
                progress);
    }


    @Override
    public FSDataOutputStream append(Path path) throws IOException
    {
        // if the file is merged, we cannot append to it
        if (isMergedFile(path))
        {
            throw new SmallFSUnsupportException(
                    "The merged file does not support append");
        }
        Path hdfsPath = PathHelper.parseToHDFSPath(path);
        return fs.append(hdfsPath);
    }


    @Override
    public void concat(Path trg, Path[] psrcs) throws IOException
    {
        // if trg is merged file, cannot do concat
        boolean fileMerged = false;
        // The whole call is rejected before HDFS is touched if the target or any source is merged.
        // The scan stops at the first merged source.
        if (isMergedFile(trg))
        {
            fileMerged = true;
        }
        if (!fileMerged)
        {
            // if src is merged file, cannot do concat
            for (int i = 0; i < psrcs.length; i++)
            {
                if (isMergedFile(psrcs[i]))
                {
                    fileMerged = true;
                    break;
                }
            }
        }
        // concat fails when one of the file is merged.
        if (fileMerged)
        {
            throw new SmallFSUnsupportException(
                    "Merged file does not support concat.");
        }
        fs.concat(PathHelper.parseToHDFSPath(trg), PathHelper.parseToHDFSPath(psrcs));
    }


    @Override
    public boolean truncate(Path path, long newLength) throws IOException
    {
        // merged file does not support truncate
        if (isMergedFile(path))
        {
            throw new SmallFSUnsupportException(
                    "Merged file does not support truncate");
        }
        Path hdfsPath = PathHelper.parseToHDFSPath(path);
        return fs.truncate(hdfsPath, newLength);
    }


    @Override
    public FsServerDefaults getServerDefaults(Path path) throws IOException
    {
        Path hdfsPath = PathHelper.parseToHDFSPath(path);
        return fs.getServerDefaults(hdfsPath);
    }


    @Override
    public long getUsed() throws IOException
    {
        return fs.getUsed();
    }


    @Override
    public RemoteIterator<Path> listCorruptFileBlocks(Path path)
            throws IOException
    {
        // sfile path to hdfs path
        Path hdfsPath = PathHelper.parseToHDFSPath(path);
        FileIndexMeta fileIndexMeta = getFileIndexMeta(path);
        if (fileIndexMeta != null)
        {
            hdfsPath = PathHelper
                    .parseToHDFSPath(new Path(fileIndexMeta.getFilePath()));
        }

        return fs.listCorruptFileBlocks(hdfsPath);
    }


    @Override
    public long getDefaultBlockSize(Path path)
    {
        Path hdfsPath = PathHelper.parseToHDFSPath(path);
        return fs.getDefaultBlockSize(hdfsPath);
    }


    @Override
    public short getDefaultReplication(Path path)
    {
        Path hdfsPath = PathHelper.parseToHDFSPath(path);
        return fs.getDefaultReplication(hdfsPath);
    }


    /**
     * Maps the big file's block locations onto the small file's own byte range, changing the given
     * array in place. Each location's offset is moved into small-file coordinates by subtracting
     * the small file's offset in the big file, then clipped to [start, start + len). Example: a
     * small file at offset 1000 with length 500 and 1024-byte blocks, start 0, len 500. The first
     * block gives blockStart -1000 and becomes offset 0, length 24. The second gives blockStart 24
     * and blockEnd 1048, and becomes offset 24, length 1024 - 548 = 476. Together that is 24 + 476
     * = 500 bytes.
     */
    private static BlockLocation[] fixBlockLocations(BlockLocation[] locations,
            long start, long len, long offset)
    {
        // Adjust the small file block locations. The small file remaining len
        // could
        // be different from big file block len
        long end = start + len; // small file end
        for (BlockLocation location : locations)
        {
            // Fix start offset
            long blockStart = location.getOffset() - offset;
            long blockEnd = blockStart + location.getLength();
            if (start > blockStart)
            {
                location.setOffset(start);
                location.setLength(location.getLength() - (start - blockStart));
            }
            else
            {
                location.setOffset(blockStart);
            }
            // Fix end offset
            if (blockEnd > end)
            {
                location.setLength(location.getLength() - (blockEnd - end));
            }
        }
        return locations;
    }


    private URI decodeURI(URI rawURI) throws IOException
    {
        // Decode a hdfs specific sfs URI: sfs://authority/path
        String tmpAuth = rawURI.getAuthority();
        String scheme = rawURI.getScheme();
        if (tmpAuth != null && scheme.equals(SCHEME))
        {
            // hdfs:// + authority
            return URI.create(HdfsConstants.HDFS_URI_SCHEME + "://" + tmpAuth);
        }
        else
        {
            throw new IOException("URI: " + rawURI + " is an invalid sfile URI. "
                    + "Expecting " + SCHEME + "://<host or nameservices>/<path>.");
        }
    }


    /**
     * get file meta status from fgc, and check whether it is merged
     * @param path the path will be checked
     * @return return true if the path is a merged file
     * @throws IOException IOException 
     */
    private boolean isMergedFile(Path path) throws IOException
    {
        FileMetaStatus fileMetaStatus = fgcClient
                .getFileMetaStatus(path.toUri().getPath());
        return fileMetaStatus != null && fileMetaStatus.isMergedFile();
    }


    /**
     * return whether the path is a child of a merged file
     * @param fileMetaStatus small file'metadata
     * @return return true if the parent path is a merged file
     * @throws IOException IOException 
     */
    private boolean isMergedParentFile(FileMetaStatus fileMetaStatus)
            throws IOException
    {
        // The status is that of the path itself. True means the path lies beneath a merged file,
        // which cannot hold children.
        return fileMetaStatus != null && !fileMetaStatus.isDir()
                && fileMetaStatus.isMerged() && fileMetaStatus.isParentFile();
    }


    /**
     * get file IndexMeta of path, if not handle small file return null.
     * @param path the small file path
     * @return return FileIndexMeta
     * @throws IOException IOException 
     */
    private FileIndexMeta getFileIndexMeta(Path path) throws IOException
    {
        FileMetaStatus fileMetaStatus = fgcClient
                .getFileMetaStatus(path.toUri().getPath());
        // Only a non-directory merged entry that is not flagged as a parent file and that has
        // index data counts as a small file. Every other case returns null and the path is handled
        // as plain HDFS.
        if (fileMetaStatus != null && !fileMetaStatus.isDir()
                && fileMetaStatus.isMerged() && !fileMetaStatus.isParentFile()
                && fileMetaStatus.getFileIndexMeta() != null)
        {
            return fileMetaStatus.getFileIndexMeta();
        }
        return null;
    }


    /**
     * list whole file IndexMeta of path page by page, starting with a null start key.
     * @param path the small file path
     * @return return FileIndexMeta Map, or null if there is none
     * @throws IOException IOException 
     */
    private Map<String, FileIndexMeta> listFileIndexMetaInternal(Path path)
            throws IOException
    {
        // Reads the index in pages of 1000 entries. A first page that is null or empty makes this
        // return null rather than an empty map, so callers must check for both.
        Map<String, FileIndexMeta> perMetaMap = fgcClient
                .listFileIndexMeta(path.toUri().getPath(),
                        null,
                        SmallFSConfigKeys.DEFAULT_PER_GETLISTMETA);
        if (perMetaMap == null || perMetaMap.size() == 0)
        {
            return null;
        }
        Map<String, FileIndexMeta> metaMap = new LinkedHashMap<String, FileIndexMeta>();
        String nextStart = null;
        do{
            nextStart = null;
            // the last key of this page is the start key of the next page
            for (Map.Entry<String, FileIndexMeta> metaEntry : perMetaMap.entrySet())
            {
                // The last key iterated becomes the start key of the next page. This only works if
                // the client's map keeps the server's key order.
                nextStart = metaEntry.getKey();
            }
            
            // A LinkedHashMap keeps the page order. If a page repeats its start key, putAll
            // overwrites that key instead of adding it twice.
            metaMap.putAll(perMetaMap);
            perMetaMap = fgcClient
                    .listFileIndexMeta(path.toUri().getPath(),
                            nextStart,
                            SmallFSConfigKeys.DEFAULT_PER_GETLISTMETA);   
            
        }while(perMetaMap != null && perMetaMap.size() != 0);
        
        return metaMap;
    }

    /**
     * Cache of the big files' status of merged files.
     */
    public static class BFileStatusCache
    {
        public static final int CACHE_CAPACITY = 100;
        private int cacheCapacity = CACHE_CAPACITY;
        private Map<Path, FileStatus> statusMap = new HashMap<Path, FileStatus>(
                cacheCapacity);
        private Queue<Path> pathQueue = new ArrayBlockingQueue<Path>(
                cacheCapacity);


        /**
         * get mergefile's bigfile, get file status from cache, if can't find,
         * return null;
         * 
         * @param bFilePath bigfile Path
         * @return FileStatus
         */
        public synchronized FileStatus getBFileStatus(Path bFilePath)
        {
            return statusMap.get(bFilePath);
        }


        /**
         * add mergefile's bigfile to cache
         * 
         * @param bFilePath
         *            bigfile Path
         * @param bFileStatus
         *            bigfile FileStatus
         */
        public synchronized void addBFileStatus(Path bFilePath,
                FileStatus bFileStatus)
        {
            // A path already cached is neither re-queued nor refreshed, so the queue holds each
            // path at most once. That keeps the queue from ever being full when offer is called.
            if (statusMap.containsKey(bFilePath))
            {
                return;
            }
            // if there is still free capacity
            if (cacheCapacity > 0)
            {
                cacheCapacity--;
            }
            else
            {
                // evict the oldest entry
                Path deletePath = pathQueue.poll();
                statusMap.remove(deletePath);

            }
            pathQueue.offer(bFilePath);
            statusMap.put(bFilePath, bFileStatus);
        }
    }


    @InterfaceAudience.Private
    @VisibleForTesting
    public FGCRPCClient getClient()
    {
        return fgcClient;
    }
}
