/*
 * Wraps a Hadoop Configuration and reads small-file-system settings from it, supplying defaults
 * for sizes, thresholds, RPC binding and directories. With doInit set, the constructor first
 * collapses nested monitor paths and fills unset edit-log directories from the root and namespace
 * directories. These changes are written back into the same Configuration object the caller passed
 * in, so other holders of it see them. validateServerConfigurations is a separate check that must
 * be called explicitly. The getters read the configuration on each call and hold no other state.
 */
package com.huawei.datasight.smallfs.utils;

import com.huawei.datasight.smallfs.conf.SmallFSConfigKeys;
import com.huawei.datasight.smallfs.tools.PathHelper;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public final class ConfigUtil
{
    private static final Log LOG = LogFactory.getLog(ConfigUtil.class);

    /**
     * Multiplier applied to dfs.blocksize to get the default merged file size.
     */
    private static final int BLOCK_TIMES=4;
    
    private Configuration conf;

    /**
     * Validate some configurations, avoid strange behavior.
     * 
     * @throws IOException
     */
    public void validateServerConfigurations()throws IOException {
        // The default applies only when the key is unset. The root check runs before the
        // empty-list check, so a list containing / fails even if its other entries are valid.
        String[] paths = conf.getStrings("smallfs.monitor.path",
                new String[] { "/smallfs_monitor" });
        for (String path : paths) {
            if("/".equals(path)){
                throw new IOException("Small File System monitor path can't set to root dir (/)!");
            }
        }
        if (paths.length == 0) {
            throw new IOException("smallfs.monitor.path has no valid paths, please check the configuration");
        }
        // Only presence is checked here; init also uses this directory to build the local edit-log
        // directory.
        String indexDir = conf.get("fgcservice.sfs.namespace.dir");
        if (indexDir == null || indexDir.trim().length() == 0) {
            throw new IOException("fgcservice.sfs.namespace.dir has no valid paths, please check the configuration");
        }
       

    }

    /**
     * Do some specific initializations
     * 
     * @throws IOException
     */
    private void init()throws IOException {
        // Nested monitor paths are collapsed so only top-level ones remain, so /m and /m/sub
        // become just /m; filterChild also reorders the list, longest first.
        String[] paths = conf.getStrings("smallfs.monitor.path",
                new String[] { "/smallfs_monitor" });
        if (paths.length > 1) {
            paths = PathHelper.filterChild(paths);
        }
        // Written back even when unchanged, so the shared Configuration holds the normalized list.
        conf.setStrings("smallfs.monitor.path", paths);

        String editLogDir = conf.get("fgc.editlogs.dir");
        if (editLogDir == null || editLogDir.trim().length() == 0) {
            // A value of only whitespace counts as unset. The default joins the root directory,
            // which itself defaults to /tmp, with the edit-log name.
            conf.set("fgc.editlogs.dir", getSFSRootDir() + "/" + SmallFSConfigKeys.EDIT_LOG);
        }
        String editLogLocalDir = conf.get("fgc.editlogs.local.dir");
        if (editLogLocalDir == null || editLogLocalDir.trim().length() == 0) {
            // Built from the namespace directory returned by getNameSpaceDir, which has no
            // default.
            conf.set("fgc.editlogs.local.dir", getNameSpaceDir() + "/"
                    + SmallFSConfigKeys.EDIT_LOG);
        }
    }

    /**
     * Constructor, without specific initializations
     * 
     * @param conf
     * @throws IOException
     */
    public ConfigUtil(Configuration conf)throws IOException {
        this(conf, false);
    }

    /**
     * Constructor, with right configuration
     * 
     * @param conf
     * @param doInit
     *            true for Server-Side, false for client-side
     * @throws IOException
     */
    public ConfigUtil(Configuration conf, boolean doInit)throws IOException {
        // Stored before init runs, because init reads and writes this configuration.
        this.conf = conf;

        if (doInit) {
            init();
        }
    }

    public String[] getMonitorPath() {

        return conf.getStrings("smallfs.monitor.path");
    }

    public long getSFileSizeThreshold() {
        // The threshold is capped at the block size: a 128 MB block with a 200 MB threshold yields
        // 128 MB, a 64 MB threshold stays 64 MB, and an unset threshold equals the block size.
        long dfsBlkSize = conf.getLong("dfs.blocksize", SmallFSConfigKeys.DFS_BLOCK_SIZE_DEFAULT);

        long smallSize = conf.getLong("smallfs.small.file.size.threshold",
                dfsBlkSize);

        return Math.min(smallSize, dfsBlkSize);
    }

    public long getMergeTimeThreshold() {
        return conf.getLong("smallfs.merge.time.threshold",
                SmallFSConfigKeys.SMALLFS_MERGE_TIME_THRESHOLD_DEFAULT);
    }

    public long getMaxMergeFileCount() {
        return conf.getLong("smallfs.merged.max.file.count",
                SmallFSConfigKeys.SMALLFS_MERGED_MAX_FILE_COUNT_DEFAULT);
    }
    
    public long getMergedFileSize(){
    	// When smallfs.merged.file.size is unset, the default is four block sizes, so a 128 MB
    	// dfs.blocksize gives 512 MB.
    	return  conf.getLong("smallfs.merged.file.size", BLOCK_TIMES*conf.getLong("dfs.blocksize", SmallFSConfigKeys.DFS_BLOCK_SIZE_DEFAULT));
    }

    public String getRpcServerBindIp() {
        return conf.get("fgcservice.rpc.server.bind.ip", "localhost");
    }

    public int getRpcServerBindPort() {
        return conf.getInt("fgcservice.rpc.server.bind.port", SmallFSConfigKeys.RPC_SERVER_BIND_PORT_DEFAULT);
    }

    public int getMaxLimitForList()
    {
        return conf.getInt("smallfs.client.listmeta.limit", SmallFSConfigKeys.DEFAULT_PER_GETLISTMETA);
    }
    
    public InetSocketAddress getInetSocketAddress(){
        // The InetSocketAddress constructor tries to resolve the host name, so an unknown host
        // gives an unresolved address rather than an exception.
        return new InetSocketAddress(getRpcServerBindIp(),getRpcServerBindPort());
     
    }
    /**
     * get configured fgc services addresses
     * @return
     */
    public InetSocketAddress[] getFGCServices(){
        // Expects one or two comma-separated host:port entries such as h1:9000,h2:9000. An unset
        // or empty value, or three or more entries, returns null.
        String services = conf.get("fgc.services");
        if(services == null || services.length() ==0 )
            return null;
        String[] addrs = services.split(",");
        if(addrs.length > 2 || addrs.length < 1)
            return null;
       
        InetSocketAddress[] addresses = new InetSocketAddress[addrs.length];
        // An entry that fails to parse leaves a null slot in the array rather than shrinking it.
        addresses[0] =  formInetAddress(addrs[0]);
        
        if(addrs.length == 2)
            addresses[1] = formInetAddress(addrs[1]);
        
        return addresses;
        
     
    }
    
    private InetSocketAddress formInetAddress(String addr)
    {
        // Only the first two colon-separated fields are used; any further fields are ignored.
        String[] hostAndPort = addr.split(":");
        try
        {
            return new InetSocketAddress(hostAndPort[0], new Integer(hostAndPort[1]));
       
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
        {
            // A missing or non-numeric port yields a null element in the returned array rather than an
            // exception.
            LOG.error("Invalid address");
            return null;
        }
    }
    
    public boolean isHAMode(){
        InetSocketAddress[] addr = getFGCServices();
        // Counts configured entries, not successfully parsed ones, so two entries mean HA mode
        // even if one slot is null.
        if(addr == null || addr.length != 2)
            return false;
        return true;
               
    }
    
    /**
     * get configured fgc services tmp dir
     * @return
     */
    public String getFGCServiceTmpDir(){
       
        return conf.get("fgcservice.tmp.dir","/tmp");
        
     
    }

    /**
     * get root directory of smallfs 
     * @return
     */
    public String getSFSRootDir(){
        
        // An unset root directory falls back to /tmp, the same default as the tmp directory.
        return conf.get("fgcservice.root.dir","/tmp");
    
   }
    
    /**
     * get fgc service's local name space dir.
     * @return
     */
    public String getNameSpaceDir(){
        
        // Returns null when unset; there is no default.
        return conf.get("fgcservice.sfs.namespace.dir");
    }
}
