package com.huawei.datasight.smallfs;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.DelegateToFileSystem;

/**
 * The SmallFS implements the AbstractFileSystem interface.<br>
 * It's used by the FileContext class for file system operations when a path includes a sfs: connector.
 */
public final class SmallFS extends DelegateToFileSystem {
    private static final Log LOG = LogFactory.getLog(SmallFS.class);

    /**
     * One SmallFileSystem is shared by every SmallFS in the JVM. Calling close() on any instance
     * closes it for all of them.
     */
    private static SmallFileSystem smallFileSystem = null;

    static {
        smallFileSystem = new SmallFileSystem();
    }

    public void close() {
        if (smallFileSystem != null) {
            try {
                smallFileSystem.close();
            } catch (IOException e) {
                LOG.error(e.getMessage());
            }
        }
    }

    public SmallFS(URI theUri, Configuration conf) throws IOException, URISyntaxException {
        // Delegates to the shared instance under the "sfs" scheme. false means the URI needs no
        // authority.
        super(theUri, smallFileSystem, conf, "sfs", false);
    }

    @Override
    public int getUriDefaultPort() {
        // sfs URIs have no default port.
        return -1;
    }

}
