/*
 * Keeps the small-file index for an HDFS tree in local LevelDB tables. There is one table per
 * folder under metaPath/index; each key is a small file's name and each value names the big file
 * inside that folder's .sfs directory that holds it. Lookups, listings and deletes each open the
 * folder's table, work on it and close it again within one synchronized call. Deletes check
 * HDFS-style permissions, record themselves in the edit log and pass the affected big file to the
 * delete logger. The whole index can be zipped to an HDFS backup folder and restored from the
 * newest archive there, and delegation tokens are signed by the class's own secret manager.
 */
package com.huawei.datasight.smallfs.server;

import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.security.SFSDelegationTokenIdentifier;
import com.huawei.datasight.smallfs.security.SFSDelegationTokenSecretManager;
import com.huawei.datasight.smallfs.server.ha.FGCEditLogException;
import com.huawei.datasight.smallfs.server.ha.FGCEditLogger;
import com.huawei.datasight.smallfs.server.ha.FGCOperation;
import com.huawei.datasight.smallfs.tools.FSHelper;
import com.huawei.datasight.smallfs.tools.LevelDBHelper;
import com.huawei.datasight.smallfs.tools.PathHelper;
import com.huawei.datasight.smallfs.tools.StringHelper;
import com.huawei.datasight.smallfs.utils.ConfigUtil;
import com.huawei.datasight.smallfs.utils.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.UserGroupInformation.AuthenticationMethod;
import org.apache.hadoop.security.token.Token;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;

/**
 * The access class for all small file metas*
 */
public class FGCNameSpace {

    private static final Log LOG = LogFactory.getLog(FGCNameSpace.class);

    /**
     * Divides elapsed milliseconds into whole seconds for the export timing log.
     */
    private static final int MILLIS_UNIT = 1000;

    /**
     * The HDFS root, which never has an index table: table() gives null for it and files() refuses
     * it.
     */
    private static final String ROOT_PATH = "/";

    /**
     * Local base directory from ConfigUtil. Tables live under its index subfolder, and importMeta
     * copies the backup archive into it.
     */
    private String metaPath;

    /**
     * HDFS client used for permission lookups, deleting real files, removing edit-log files and
     * storing the index backup.
     */
    private DistributedFileSystem dfs;

    private ConfigUtil cu;

    private Configuration conf;

    /**
     * Created on first use by getEditLoger, never in the constructor.
     */
    private FGCEditLogger editLoger;

    /**
     * Signs every token returned by getDelegationToken; other classes in the package reach it
     * through getSFSDelegationTokenSecretManager.
     */
    private final SFSDelegationTokenSecretManager dtSecretManager;

    /**
     * Create FGCNameSpace with a distributeFileSystem *
     *
     * @param dfs
     * @throws IOException
     */
    public FGCNameSpace(Configuration conf, DistributedFileSystem dfs)
            throws IOException {
        this.dfs = dfs;
        this.conf = conf;
        cu = new ConfigUtil(conf);
        metaPath = cu.getNameSpaceDir();
        // The index directory must exist before any table is used. If it is missing and mkdirs
        // fails, the namespace cannot work, so the constructor throws instead of continuing.
        File f = new File(indexDir());
        if (!f.exists() && !f.mkdirs()) {
            throw new IOException(
                    "FGCNameSpace create namespace directory failed: " + f.getAbsolutePath());
        }

        this.dtSecretManager = new SFSDelegationTokenSecretManager();
    }

    SFSDelegationTokenSecretManager getSFSDelegationTokenSecretManager() {
        return dtSecretManager;
    }

    /**
     * Returns delegation token (DT) created for the given Renewer. *
     *
     * @param renewer
     * @return namenode delegation token for FGC
     * @throws IOException
     */
    public synchronized Token<SFSDelegationTokenIdentifier> getDelegationToken(
            Text renewer) throws IOException {

        // With Hadoop security off, any caller may get a token. With it on, only connections
        // authenticated by Kerberos, Kerberos over SSL or a certificate may, as decided by
        // isAllowedDelegationTokenOp.
        if (!isAllowedDelegationTokenOp()) {
            throw new IOException(
                    "Delegation Token can be issued only with kerberos");
        }

        // The effective user becomes the token owner. For a proxied call the real user is stored
        // as well, so the token records who acted on whose behalf.
        UserGroupInformation ugi = getRemoteUser();
        String user = ugi.getUserName();
        Text owner = new Text(user);
        Text realUser = null;
        if (ugi.getRealUser() != null) {
            realUser = new Text(ugi.getRealUser().getUserName());
        }

        SFSDelegationTokenIdentifier dtId = new SFSDelegationTokenIdentifier(
                owner, renewer, realUser);
        // Constructing the token with the secret manager has the manager compute the password for
        // this identifier.
        Token<SFSDelegationTokenIdentifier> token =
                new Token<SFSDelegationTokenIdentifier>(dtId, dtSecretManager);

        return token;
    }

    private boolean isAllowedDelegationTokenOp() throws IOException {
        AuthenticationMethod authMethod = getConnectionAuthenticationMethod();
        if (UserGroupInformation.isSecurityEnabled() &&
                (authMethod != AuthenticationMethod.KERBEROS) &&
                (authMethod != AuthenticationMethod.KERBEROS_SSL) &&
                (authMethod != AuthenticationMethod.CERTIFICATE)) {
            return false;
        }
        return true;
    }

    /**
     * @return authentication method
     */
    private AuthenticationMethod getConnectionAuthenticationMethod()
            throws IOException {
        UserGroupInformation ugi = getRemoteUser();
        AuthenticationMethod authMethod = ugi.getAuthenticationMethod();
        // A proxy user's connection was opened by the real user, so the real user's authentication
        // method is the one that counts.
        if (authMethod == AuthenticationMethod.PROXY) {
            authMethod = ugi.getRealUser().getAuthenticationMethod();
        }
        return authMethod;
    }

    /**
     * Query small file meta of specified filePath *
     *
     * @param filePath
     * @return
     */
    public synchronized FileIndexMeta get(String filePath) throws IOException {
        // The table belongs to the parent folder and the key is the file's name. For /a/b/x.txt
        // the table is metaPath/index/sfs-a-b and the key is x.txt. A missing table means the
        // folder has no indexed files, so null is returned.
        String table = table(PathHelper.parent(filePath));
        if (!checkFileExist(table)) {
            return null;
        }
        DB db = null;
        FileIndexMeta meta = null;
        try {
            String key = PathHelper.getName(filePath);
            db = LevelDBHelper.open(table);
            meta = LevelDBHelper.get(db, key);
        } catch (IOException e) {
            throw e;
        } finally {
            // Closing runs even when the read throws. A close failure is only logged, so it never
            // replaces the lookup result.
            if (db != null) {
                try {
                    LevelDBHelper.close(db);
                } catch (IOException e) {
                    LOG.error(e);
                }
            }
        }
        // Convert to file meta
        if (meta != null) {
            // The stored path is only the big file's name; here it becomes its HDFS location, e.g.
            // big1 turns into /a/b/.sfs/big1.
            meta.setFilePath(PathHelper.path(PathHelper.parent(filePath), ".sfs/"
                    + meta.getFilePath()));
        }
        return meta;
    }

    /**
     * Removes the tables of folderPath and all its subfolders inside edit-log records. The
     * intermediate log is written before any table is touched and finalized only after something
     * was removed. When no table matched, the log file is deleted from HDFS again, so no delete
     * stays recorded for a folder without tables. Edit-log failures surface as IOException.
     */
    synchronized boolean removeAll(String folderPath) throws IOException {
        boolean isRemoved = false;

        try {
            // A folder delete is logged with a meta that carries the folder path and -1 for both
            // numbers, not with a small file's real meta.
            FileIndexMeta meta = new FileIndexMeta(folderPath, -1, -1);
            Path logNowIntermediate =
                    getEditLoger().logNowIntermediate(folderPath, meta,
                            FGCOperation.DELETE);
            isRemoved = remove(folderPath);
            if (isRemoved) {
                // When a job is running, the delete is also appended to that job's log and synced
                // before the intermediate record is finalized.
                String runnningJob = FGCServiceHelper.getRunnningJob();
                if (runnningJob != null) {
                    getEditLoger().log(folderPath, meta, FGCOperation.DELETE,
                            runnningJob);
                    getEditLoger().sync();
                }
                getEditLoger().finalizeIntermediateLog(logNowIntermediate);
            } else {
                dfs.delete(logNowIntermediate, false);
            }
        } catch (FGCEditLogException e) {
            throw new IOException(e);
        }

        return isRemoved;
    }

    /**
     * Remove folder
     *
     * @param folderPath
     * @return operate result
     * @throws IOException
     */
    public synchronized boolean remove(String folderPath) throws IOException {
        // Returns true as soon as at least one matching table directory existed; errors from
        // FileUtils propagate. The root or a missing index directory gives false. Unlike
        // removeAll, nothing is written to the edit log.
        boolean isRemoved = false;

        File[] files = files(folderPath);
        if (files != null) {
            for (File f : files) {
                isRemoved = true;
                FileUtils.deleteDirectory(f);
            }
        }
        return isRemoved;
    }

    /**
     * Delete path, recursively if requested
     *
     * @param filePath
     * @param recursive
     * @return operate result
     * @throws IOException
     */
    public synchronized boolean delete(String filePath, boolean recursive)
        throws IOException {

        // Three cases are handled. The path exists in HDFS; or it exists only as a small file in
        // its parent's table; or neither, in which case any tables left for it as a folder are
        // removed.
        boolean isDelete = false;
        Path f = new Path(filePath);
        FileStatus stat = null;
        try {
            // Only a missing path counts as absent from HDFS; other failures are thrown.
            stat = dfs.getFileStatus(new Path(filePath));
        } catch (FileNotFoundException e) {
            stat = null;
        }
        //check write access of parent
        if (PathHelper.parent(filePath)!=null) {
            FileStatus parent =
                dfs.getFileStatus(f.getParent());
            access(parent, FsAction.WRITE);
        }
        String table = table(PathHelper.parent(filePath));
        if (stat != null) {
            // The target itself must grant ALL to the caller's permission class, as checked by
            // access().
            access(stat, FsAction.ALL);
            if (stat.isFile()) {
                // A regular file may also have an index entry. The delete counts as done if either
                // the index entry or the HDFS file went away.
                isDelete = removeIndex(filePath);
                isDelete = dfs.delete(f, true) || isDelete;
            } else if (recursive) {
                isDelete = removeAll(filePath);
                isDelete = dfs.delete(f, true) || isDelete;
            } else if (isIndexEmpty(filePath) && isDfsDirEmpty(filePath)) {
                isDelete = removeAll(filePath);
                isDelete = dfs.delete(f, true) || isDelete;
            } else {
                isDelete = dfs.delete(f, false);
            }
        } else if (checkFileExist(table)) {
            isDelete = removeIndex(filePath);
        } else {
            // Neither case applies, so any tables left for a folder of this name are cleaned up.
            isDelete = removeAll(filePath);
        }

        // A false result writes no audit record here.
        if (isDelete) {

            FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.INFO,
                    "FGCService", "delete", getRemoteUser()
                            .toString(), getRemoteIp(), filePath, "success");
        }
        return isDelete;
    }

    private File[] files(String path) {
        // The root has no table, so null is returned and remove() reports that nothing was
        // removed.
        if (ROOT_PATH.equals(path))
            return null;

        // "/a/b" gives the table "sfs-a-b"; tables of folders below it such as "sfs-a-b-c" start
        // with "sfs-a-b-", so the whole subtree is removed, but not a sibling such as "sfs-a-bc".
        final String prefix = "sfs" + path.replaceAll("\\/", "-");
        File indexDir = new File(indexDir());
        if (indexDir.exists()) {
            File[] files = indexDir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.getName().equals(prefix)
                            || pathname.getName().startsWith(prefix + "-");
                }
            });
            return files;
        } else {
            return null;
        }
    }

    /**
     * A folder with no table, or with a table that has no entries, counts as empty; one entry is
     * enough to return false. Any failure is audited as a failed delete, since delete() is the
     * only caller, and is rethrown as IOException.
     */
    private boolean isIndexEmpty(String folderPath)
            throws IllegalArgumentException, IOException {
        DB db = null;
        DBIterator it = null;
        String table = table(folderPath);
        try {
            if (!checkFileExist(table))
                return true;
            db = LevelDBHelper.open(table);
            it = db.iterator();
            if (!it.hasNext()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.ERROR,
                    "FGCService", "delete", getRemoteUser()
                            .toString(), getRemoteIp(), folderPath, "failure");
            throw new IOException(e);
        } finally {
            if (it != null) {
                try {
                    it.close();
                } catch (IOException e) {
                    LOG.error(e);
                }
            }
            try {
                LevelDBHelper.close(db);
            } catch (IOException e) {
                LOG.error(e);
            }
        }
    }

    /**
     * An HDFS folder whose only child is .sfs still counts as empty, because .sfs holds the big
     * files that back the index rather than entries of the folder's own.
     */
    private boolean isDfsDirEmpty(String folderPath) throws IOException {
        FileStatus[] states = dfs.listStatus(new Path(folderPath));
        if (states == null || states.length == 0) {
            return true;
        } else if (states.length == 1) {
            if (states[0].getPath().getName().equals(".sfs")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Removes one small file's entry from its parent's table. Returns false when the table or the
     * entry is missing.
     */
    synchronized boolean removeIndex(String filePath) throws IOException {
        String table = table(PathHelper.parent(filePath));
        if (table == null || !(new File(table).exists())) {
            return false;
        }
        String key = PathHelper.getName(filePath);
        DB db = null;
        boolean isRemoved = false;
        try {
            db = LevelDBHelper.open(table);
            // Remove meta from db
            FileIndexMeta meta = LevelDBHelper.get(db, key);
            if (meta != null) {
                String bigFilePath = PathHelper.path(PathHelper.parent(filePath),
                                ".sfs/" + meta.getFilePath());
                // check access on the bigfile
                FileStatus stat = null;
                try {
                    stat = dfs.getFileStatus(new Path(bigFilePath));
                } catch (IOException e) {
                    stat = null;
                }
                if (stat != null) {
                    access(stat, FsAction.ALL);
                }

                Path logNowIntermediate = null;
                // The steps run in this order: intermediate log, then the running job's log and a
                // sync if a job is running, then the LevelDB delete, then finalize. The
                // intermediate record therefore exists before the entry disappears.
                try {
                    logNowIntermediate = getEditLoger().logNowIntermediate(filePath, meta,
                            FGCOperation.DELETE);
                    String runnningJob = FGCServiceHelper.getRunnningJob();
                    if (runnningJob != null) {
                        getEditLoger().log(filePath, meta, FGCOperation.DELETE,
                                runnningJob);
                        getEditLoger().sync();
                    }
                    LevelDBHelper.delete(db, key);// first delete meta from db
                    getEditLoger().finalizeIntermediateLog(logNowIntermediate);
                } catch (Exception e) {
                    FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.ERROR,
                            "FGCService", "delete", getRemoteUser()
                                    .toString(), getRemoteIp(), filePath,
                            "failure");
                    LevelDBHelper.put(db, key, meta);
                    if (null != logNowIntermediate) {
                        dfs.delete(logNowIntermediate, false);
                    }
                    throw new IOException(e);
                }
                // Record the bigFile in the delete log
                DeleteLogger.instance(conf, dfs).log(bigFilePath);
                isRemoved = true;
            }
        } finally {
            if (db != null) {
                try {
                    LevelDBHelper.close(db);
                } catch (IOException e) {
                    LOG.error(e);
                }
            }
        }

        return isRemoved;
    }

    /**
     * Batch remove index
     *
     * @param table      : table
     * @param removeList : remove list
     * @throws IOException
     */
    synchronized void batchRemoveIndex(String table, List<String> removeList)
            throws IOException {
        // Takes a table path, not a folder path, and keys are bare names, so every entry in
        // removeList must belong to that one table. A missing table makes the call do nothing.
        if (table == null || !(new File(table).exists())) {
            return;
        }
        DB db = null;
        try {
            db = LevelDBHelper.open(table);
            for (String filePath : removeList) {
                String key = PathHelper.getName(filePath);
                FileIndexMeta meta = LevelDBHelper.get(db, key);
                if (meta != null) {
                    String bigFilePath =
                        PathHelper.path(PathHelper.parent(filePath), ".sfs/" + meta.getFilePath());
                    // remove meta from db, then write the edit log
                    try {
                        LevelDBHelper.delete(db, key);
                        getEditLoger().log(filePath, meta, FGCOperation.DELETE,
                            FSHelper.getActiveEditlogExt());
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                    // Record the bigFile in the delete log
                    DeleteLogger.instance(conf, dfs).log(bigFilePath);
                }
            }
            try {
                getEditLoger().sync();
            } catch (FGCEditLogException e) {
                throw new IOException(e);
            }
        } finally {
            if (db != null) {
                try {
                    LevelDBHelper.close(db);
                } catch (IOException e) {
                    LOG.error(e);
                }
            }
        }
    }


    /**
     * List small file meta for specified path *
     *
     * @param filePath
     * @param startKey
     * @param maxSize
     * @return
     */
    public synchronized Map<String, FileIndexMeta> list(String filePath,
                                                        String startKey, int maxSize) throws IOException {

        // Pages through one folder's table in key order; here the folder is filePath itself,
        // unlike in get(). Returns null when the folder has no table.
        String table = table(filePath);
        if (!checkFileExist(table)) {
            return null;
        }
        DB db = null;
        FileIndexMeta value = null;
        String key = null;
        Map<String, FileIndexMeta> result = new LinkedHashMap<String, FileIndexMeta>();
        DBIterator dBIt = null;
        try {
            db = LevelDBHelper.open(table);
            dBIt = db.iterator();
            // An empty start key begins at the first entry. A known start key is sought and then
            // stepped over, so the page starts after it: with keys a, b, c and startKey /d/b, only
            // /d/c comes back. An unknown start key gives an empty map.
            if (startKey == null || startKey.isEmpty()) {
                dBIt.seekToFirst();
            } else if (null != LevelDBHelper.get(db,
                PathHelper.getName(startKey))) {
                dBIt.seek(StringHelper.toBytes(PathHelper.getName(startKey)));
                dBIt.next();
            } else {
                LOG.warn("Gave an un-exist start, return nothing!");
                return result;
            }
            // A maxSize of -1 lifts the limit, and a maxSize of 0 gives an empty map. Keys come
            // back as full paths, and the LinkedHashMap keeps LevelDB's order.
            for (int count = 0;
                 dBIt.hasNext() && (count < maxSize || maxSize == -1); ++count) {
                Map.Entry<byte[], byte[]> entry = dBIt.next();

                key = StringHelper.toString(entry.getKey());
                key = PathHelper.path(filePath, key);
                value = new FileIndexMeta();
                value.decode(entry.getValue());
                // Convert to file meta
                value.setFilePath(PathHelper.path(filePath, ".sfs/"
                        + value.getFilePath()));
                result.put(key, value);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (dBIt != null) {
                try {
                    dBIt.close();
                } catch (IOException e) {
                    LOG.error(e);
                }
            }
            try {
                LevelDBHelper.close(db);
            } catch (IOException e) {
                LOG.error(e);
            }
        }
        return result;
    }


    /**
     * Export index data to hdfs *
     *
     * @return
     * @throws Exception
     */
    public synchronized boolean exportMeta() throws Exception {
        // Compresses the whole local index into a uniquely named .hw file in the temp directory,
        // uploads it to the HDFS backup folder, then deletes the local copy.
        File tmpFolder = new File(cu.getFGCServiceTmpDir());
        if (!tmpFolder.exists()) {
            if (!tmpFolder.mkdirs()) {
                throw new IOException("Failed to create directory: " +
                    tmpFolder);
            }
        }
        String file = PathHelper.path(cu.getFGCServiceTmpDir(),
                FSHelper.generateNewFileName() + ".hw");
        // compress index to a local file
        long start = System.currentTimeMillis();
        LOG.info("Start to compress index meta.");

        ZipUtil.compress(indexDir(), file);

        LOG.info("End to comress index meta, take "
                + ((System.currentTimeMillis() - start) / MILLIS_UNIT) + "s");
        // upload to the hdfs
        try {
            Path parent =
                    new Path(getIndexBackupedDir());
            // Pruning runs before the upload, so the folder ends up with the previous newest
            // archive plus this one. With archives one and two days old, the two-day one is
            // deleted and two archives remain after copying.
            removeFilesOnTime(parent);
            dfs.copyFromLocalFile(new Path(file), parent);
            if (!new File(file).delete()) {
                throw new IOException(
                        "Failed to delete directory: " + file);
            }
        } catch (IllegalArgumentException e) {

            FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.ERROR,
                    "FGCService", "exportMeta", getRemoteUser()
                            .toString(), getRemoteIp(), "File index meta",
                    "failure");
            new File(file).delete();
            throw e;
        } catch (IOException e) {

            FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.ERROR,
                    "FGCService", "exportMeta", getRemoteUser()
                            .toString(), getRemoteIp(), "File index meta",
                    "failure");
            new File(file).delete();
            throw e;
        }

        FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.INFO, "FGCService",
                "exportMeta", getRemoteUser().toString(), getRemoteIp(),
                "File index meta", "success");
        return true;
    }

    /**
     * Import index data from hdfs *
     *
     * @return
     * @throws IOException
     */
    public synchronized boolean importMeta() throws IOException {
        // Restores from the newest archive in the backup folder. If there is none, nothing changes
        // and false is returned.
        Path hdfsIndex = getBKIndexPath(new Path(getIndexBackupedDir()));

        if (hdfsIndex == null) {
            return false;
        }

        // copy from hdfs
        Path parent = new Path(metaPath);
        dfs.copyToLocalFile(hdfsIndex, parent);
        LOG.info("Copy compressed meta file from hdfs to local meta path");

        // delete & create the index dir
        File localIndex = new File(indexDir());
        // The old index is wiped before decompressing, so tables absent from the backup do not
        // survive. If this step fails after the copy, the archive is left in metaPath.
        try {
            if (localIndex.exists())
                FileUtils.deleteDirectory(localIndex);
            if (!localIndex.mkdirs())
                throw new IOException("Failed to create directory: " + localIndex.getAbsolutePath());
        } catch (IOException e) {

            FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.ERROR,
                    "FGCService", "cleanNameSpace",
                    getRemoteUser().toString(),
                    getRemoteIp(), "File index meta", "failure");
            throw e;
        }

        // decompress file
        ZipUtil.decompress(new Path(parent, hdfsIndex.getName()).toUri().getPath(), indexDir());

        File localArchive = new File(parent.toUri().getPath(), hdfsIndex.getName());
        // A leftover archive only produces a warning; the import still counts as successful.
        if (!localArchive.delete()) {
            LOG.warn("Failed to delete file: " + localArchive.getAbsolutePath());
        }
        FGCAuditLogger.logAuditEvent(FGCAuditLogger.LogLevel.INFO, "FGCService",
                "importMeta", getRemoteUser().toString(),
                getRemoteIp(), "File index meta", "success");
        return true;
    }

    /**
     * Check whether src is a folder
     *
     * @param src
     * @return boolean
     */
    public synchronized boolean isDir(String src) {
        // Only folders with a table count, so an HDFS directory without indexed small files gives
        // false, and so does the root.
        String table = table(src);
        return checkFileExist(table);
    }

    /**
     * Get small file list of bigfile identified by {@literal bigFilePath} *
     *
     * @param bigFilePath
     * @return
     * @throws IOException
     */
    synchronized List<FileIndexMeta> smallFileListOfBigFile(String bigFilePath)
            throws IOException {
        // The big file sits in <folder>/.sfs, so two parent steps reach the folder: /a/b/.sfs/big1
        // leads to table sfs-a-b. Every entry is scanned because the table is keyed by small-file
        // name. Entries pointing at big1 are returned with filePath replaced by the small file's
        // own path, e.g. /a/b/x.txt.
        String dir =
                new File(bigFilePath).getParentFile().getParentFile().getPath();
        String table = table(dir);
        if (!checkFileExist(table)) {
            return null;
        }

        List<FileIndexMeta> list = new ArrayList<FileIndexMeta>();
        DB db = null;
        DBIterator it = null;
        try {
            db = LevelDBHelper.open(table);
            it = db.iterator();
            for (it.seekToFirst(); it.hasNext(); ) {
                Map.Entry<byte[], byte[]> entry = it.next();
                FileIndexMeta value = new FileIndexMeta();
                value.decode(entry.getValue());
                if (value.getFilePath().equals(
                        PathHelper.getName(bigFilePath))) {
                    String key = StringHelper.toString(entry.getKey());
                    key = PathHelper.path(dir, key);
                    value.setFilePath(key);
                    list.add(value);
                }
            }
        } finally {
            if (it != null) {
                try {
                    it.close();
                } catch (IOException e) {
                    LOG.error(e);
                }
            }
            try {
                LevelDBHelper.close(db);
            } catch (IOException e) {
                LOG.error(e);
            }
        }
        return list;
    }

    /**
     * Maps a folder to its local table path: /a/b and /a/b/ both give metaPath/index/sfs-a-b. Null
     * and the root have no table and give null, which checkFileExist treats as missing.
     */
    String table(String filePath) {
        if (filePath == null || ROOT_PATH.equals(filePath)) {
            return null;
        }

        if (filePath.endsWith(ROOT_PATH)) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }
        return PathHelper.path(metaPath, "index/sfs"
                + filePath.replaceAll("\\/", "-"));
    }

    private String indexDir() {
        return PathHelper.path(metaPath, "index");
    }

    /**
     * Inside an RPC call this is the caller. Outside one, the process's own user is used instead.
     */
    private UserGroupInformation getRemoteUser() throws IOException {
        UserGroupInformation ugi = RPC.Server.getRemoteUser();
        if (ugi == null) {
            ugi = UserGroupInformation.getCurrentUser();
        }
        return ugi;
    }

    private InetAddress getRemoteIp() {
        return RPC.Server.getRemoteIp();
    }

    /**
     * Accepts null, so callers can pass table() results straight in.
     */
    private boolean checkFileExist(String file) {
        return file != null && new File(file).exists();
    }

    // Get backup index path in hdfs
    private String getIndexBackupedDir() {
        return PathHelper.path(cu.getSFSRootDir(), "index");
    }

    // Keep only the newest backup in the hdfs path
    private boolean removeFilesOnTime(Path f)
            throws IOException {
        if (!dfs.exists(f)) {
            dfs.mkdirs(f, FSHelper.secureDirPermission());
            return false;
        }
        FileStatus[] states = dfs.listStatus(f);
        if (states.length == 0) {
            return false;
        } else if (states.length > 1) {
            Arrays.sort(states, new Comparator<FileStatus>() {
                @Override
                public int compare(FileStatus o1, FileStatus o2) {
                    // The difference is reduced to its sign rather than cast to int, which could
                    // overflow for large time gaps.
                    long result = o1.getModificationTime()
                            - o2.getModificationTime();
                    return result > 0 ? -1 : (result < 0 ? 1 : 0);
                }
            });
            for (int i = 1; i < states.length; ++i) {
                dfs.delete(states[i].getPath(), true);
            }
        }
        return true;
    }

    /**
     * Uses the same newest-first order as removeFilesOnTime, so the most recently modified archive
     * is chosen; nothing is deleted. A missing or empty folder gives null.
     */
    private Path getBKIndexPath(
            Path f) throws IOException {
        if (!dfs.exists(f)) {
            return null;
        }
        FileStatus[] states = dfs.listStatus(f);
        if (states.length == 0) {
            return null;
        } else if (states.length > 1) {
            Arrays.sort(states, new Comparator<FileStatus>() {
                @Override
                public int compare(FileStatus o1, FileStatus o2) {
                    long result = o1.getModificationTime()
                            - o2.getModificationTime();
                    return result < 0 ? 1 : (result > 0 ? -1 : 0);
                }
            });
        }
        return states[0].getPath();
    }

    /**
     * Not synchronized itself, but every caller here is a synchronized method of this class, so
     * only one thread reaches the null check at a time.
     */
    private FGCEditLogger getEditLoger() throws IOException {
        if (editLoger == null) {
            editLoger = FGCEditLogger.getInstance(conf, dfs);
        }
        return editLoger;
    }

    /**
     * Batch write meta information into levelDB
     *
     * @param map
     * @throws IOException
     */
    public synchronized void batchWrite(Map<String, FileIndexMeta> map)
            throws IOException {
        // Writes under metaPath rather than into a single table; LevelDBHelper decides how keys
        // are spread over tables.
        LevelDBHelper.batchWrite(metaPath, map);
    }

    /**
     * Check file access permission and throws exception when check fails
     *
     * @param stat FileStatus
     * @param mode FsAction
     * @throws AccessControlException
     */
    public void access(final FileStatus stat, final FsAction mode)
        throws IOException {
        // With dfs.permissions.enabled set to false (the default is true), every check passes.
        final boolean isEnablePermission =
            conf.getBoolean("dfs.permissions.enabled", true);
        if (!isEnablePermission) {
            return;
        }
        UserGroupInformation     ugi = getRemoteUser();
        // Callers that isSuperUser accepts skip the permission bits entirely.
        if (isSuperUser(stat, ugi)) {
            return;
        }
        FsPermission perm = stat.getPermission();
        String user = ugi.getShortUserName();
        List<String> groups = Arrays.asList(ugi.getGroupNames());

        // Only one permission class is consulted: owner, else group, else other. A group member
        // asking for WRITE on rwx---rwx is denied, even though "other" may write.
        if (user.equals(stat.getOwner())) {
            if (perm.getUserAction().implies(mode)) {
                return;
            }
        } else if (groups.contains(stat.getGroup())) {
            if (perm.getGroupAction().implies(mode)) {
                return;
            }
        } else {
            if (perm.getOtherAction().implies(mode)) {
                return;
            }
        }
        // The message resembles an HDFS listing, e.g. Permission denied: user=u,
        // path="/a/x":o:g:-rw-r--r--.
        String dir = "-";
        if (stat.isDirectory()) {
            dir = "d";
        }
        throw new AccessControlException(String.format(
            "Permission denied: user=%s, path=\"%s\":%s:%s:%s%s", user,
            stat.getPath(), stat.getOwner(), stat.getGroup(), dir, perm));
    }


    /**
     *
     *Check whether the user is superuser, if true, no permission
     * would be checked
     * @param stat
     * @param ugi
     * @return true for superuser
     */
    private boolean isSuperUser(final FileStatus stat,  UserGroupInformation ugi) {
        // Returns true for the file's owner as well as for any member of the configured superuser
        // group (default supergroup), so both bypass the permission bits in access().
        final String supergroup =
                conf.get("dfs.permissions.superusergroup", "supergroup");
        return ugi.getShortUserName().equals(stat.getOwner())
                || Arrays.asList(ugi.getGroupNames()).contains(supergroup);
    }
}
