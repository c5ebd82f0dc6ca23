package com.huawei.datasight.smallfs.conf;

import org.apache.hadoop.hdfs.DFSConfigKeys;

/**
 * Extends DFSConfigKeys so the HDFS keys can also be reached through this class.
 */
public class SmallFSConfigKeys extends DFSConfigKeys {
    /** Client FGC protocol name. */
    public static final String CLIENT_FGC_PROTOCOL_NAME = "com.huawei.datasight.smallfs.protocol.ClientFGCProtocol";

    public static final String SECURITY_CLIENT_FGC_PROTOCOL_ACL = "security.fgc.protocol.acl";

    /** Scheme name for smallfs uri. */
    public static final String SMALLFS_URI_SCHEME = "sfs";
    
    /** Client listMeta size. */
    public static final String SMALLFS_CLIENT_LISTMETA_LIMIT = "smallfs.client.listmeta.limit";

    /** Default listMeta size. */
    public static final int DEFAULT_PER_GETLISTMETA = 1000;
    
    /** Path to smallfs monitor.*/
    public static final String SMALLFS_MONITOR_PATH = "smallfs.monitor.path";
    public static final String SMALLFS_MONITOR_PATH_DEFAULT = "/smallfs_monitor";    
    
    /** Small file size threshold. */
    public static final String SMALLFS_SMALL_FILE_SIZE_THRESHOLD = "smallfs.small.file.size.threshold";
    
    /** Merged file size. */
    public static final String SMALLFS_MERGED_FILE_SIZE = "smallfs.merged.file.size";
    
    /** Max file count per merged file. */
    public static final String SMALLFS_MERGED_MAX_FILE_COUNT = "smallfs.merged.max.file.count";
    /**
     * Default for smallfs.merged.max.file.count: 10,000,000 files.
     */
    public static final long SMALLFS_MERGED_MAX_FILE_COUNT_DEFAULT= 10000000;
    
    public static final String SMALLFS_MERGE_TIME_THRESHOLD = "smallfs.merge.time.threshold";
    /**
     * Default of 0 for smallfs.merge.time.threshold.
     */
    public static final long SMALLFS_MERGE_TIME_THRESHOLD_DEFAULT=0;
    
    public static final String SMALLFS_FGCSERVICE_CRON_EXPRESSION = "smallfs.fgcservice.cron.expression";
    /**
     * Six-field cron with '?' for day of week: fires at second 0 and minute 0 of every hour from 0
     * to 23, so once an hour.
     */
    public static final String SMALLFS_FGCSERVICE_CRON_EXPRESSION_DEFAULT = "0 0 0-23 * * ?";
    
    public static final String SMALLFS_CLEANUP_CRON_EXPRESSION = "smallfs.cleanup.cron.expression";
    /**
     * Fires once a day at 23:00:00.
     */
    public static final String SMALLFS_CLEANUP_CRON_EXPRESSION_DEFAULT = "0 0 23 * * ?";
    
    /** Principal for FGCserver*/
    public static final String SMALLFS_HADOOP_AUTHENTICATION_KERBEROS_PRINCIPAL = "smallfs.hadoop.authentication.kerberos.principal";
    
    /** Keytab for FGCserver*/
    public static final String SMALLFS_HADOOP_AUTHENTICATION_KERBEROS_KEYTAB = "smallfs.hadoop.authentication.kerberos.keytab";
    
    public static final String SMALLFS_SERVICE_RETRY_COUNT = "smallfs.service.retry.count";
    /**
     * Default of 5 retries.
     */
    public static final int SMALLFS_SERVICE_RETRY_COUNT_DEFAULT =5;
    
    public static final String SMALLFS_SERVICE_SLEEP_TIMEINMILLIS = "smallfs.service.sleep.timeinmillis";
    /**
     * Default for smallfs.service.sleep.timeinmillis: 10000 ms, so 10 seconds.
     */
    public static final long SMALLFS_SERVICE_RETRY_SLEEP_TIMEINMILLIS_DEFAULT =10000;
    
    public static final String SMALLFS_FILE_DELETE_CONCURRENCY = "smallfs.file.delete.concurrency";
    /**
     * Default of 50000 for smallfs.file.delete.concurrency.
     */
    public static final int SMALLFS_DELETE_FILE_CONCURRENCY_DEFAULT = 50000;

    /** FGCService configuration**/

    /** bind.ip for FGCService rpc server **/
    public static final String RPC_SERVER_BIND_IP ="fgcservice.rpc.server.bind.ip";
    public static final String RPC_SERVER_BIND_IP_DEFAULT="localhost";

    /** bind.port for FGCService rpc server **/
    public static final String RPC_SERVER_BIND_PORT = "fgcservice.rpc.server.bind.port";
    /**
     * Default RPC port 12580, used with the bind IP above.
     */
    public static final int RPC_SERVER_BIND_PORT_DEFAULT= 12580;

    public static final String FGCSERCICE_TMP_DIR = "fgcservice.tmp.dir";
    public static final String FGCSERCICE_TMP_DIR_DEFAULT= "/tmp";

    public static final String FGCSERCICE_ROOT_DIR = "fgcservice.root.dir";
    public static final String FGCSERCICE_ROOT_DEFAULT= "/tmp";

    /** the dir under $fgcservice.root.dir, all files from same namespace will mapped to the same fgc dir. **/
    public static final String NAMESPACE_DIR="fgcservice.sfs.namespace.dir";

    /** top sub directories used in fgcservice. **/
    public static final String FILE_BIG = ".sfs";
    //store the index meta file
    public static final String INDEX = "index";
    //store the merge cmd json
    public static final String MERGE = "merge";
    //store the ready to delete files list
    public static final String DELETE = "delete";
    //store the delete cmd json
    public static final String DELETE_LOG = "deletelog";
    //input from hdfs
    public static final String INPUT = "input";
    //merged file and index file, all FGC.
    public static final String OUTPUT = "output";
    //mark file for merge job tracker
    public static final String MARK = "mark";
    //FGC editlog system
    public static final String EDIT_LOG = "editlog";

    /**
     * fgc services, comma separated.
     */
    public static final String FGC_SERVICES = "fgc.services";
    /**
     * fgc editlogs dir, files will be created under this directory
     */
    public static final String FGC_EDITLOGS_DIR = "fgc.editlogs.dir";


    public static final String FGC_EDITLOGS_CAPACITY = "fgc.editlogs.capacity";
    /**
     * Default of 100000 for fgc.editlogs.capacity.
     */
    public static final int FGC_EDITLOGS_CAPACITY_DEFAULT=100000;
    public static final String FGC_CHECKPOINT_INTERVAL = "fgc.checkpoint.interval";
    /**
     * 1000*60*30 = 1,800,000 ms, so 30 minutes. This default is a boxed Integer rather than an
     * int.
     */
    public static  final Integer FGC_CHECKPOINT_INTERVAL_DEFAULT = 1000*60*30;
    public static final String FGC_EDITLOGS_LOCAL_DIR = "fgc.editlogs.local.dir";
    /**
     * "i.active" ends with "active", so a plain suffix check for the active extension also matches
     * the intermediate one.
     */
    public static final String FGC_EDITLOGS_ACTIVE_EXT = "active";
    public static final String FGC_EDITLOGS_INTER_ACTIVE_EXT="i.active";

    public static final String FGC_BOOTSTRAP_ARG = "bootstrap";
    public static final String FGC_BACKUP_ARG = "backup";
    public static final String MAX_FAILOVER_KEY = "fgc.failover.max.attempts";
    /**
     * Default of 3 failover attempts.
     */
    public static final int MAX_FAILOVER_DEFAULT = 3;

    public static final String FGC_FORMAT_ARG="format";

    public static final String FGC_DISKCHECKER_INTERVAL="fgc.disk.checker.interval";
    /**
     * Default of 3000 for fgc.disk.checker.interval.
     */
    public static final int FGC_DISKCHECKER_INTERVAL_DEFAULT=3000;

}
