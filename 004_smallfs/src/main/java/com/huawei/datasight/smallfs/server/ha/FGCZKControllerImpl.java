/*
 * Runs leader election among service instances through a ZooKeeper ephemeral lock node, keeps a
 * per-session record of submitted jobs under a persistent session root, and drives the controller
 * state from what it sees. The constructor opens a session with retries and ensures the root path
 * exists; run() then tries to create the lock asynchronously, and this object receives both the
 * create result and the results of a repeated asynchronous exists check on the lock node, which
 * re-queues itself. The winner scans job records left by older sessions: exactly one leftover job
 * puts it into PASSIVE_ACTIVE while a background thread waits for that job, otherwise old records
 * are deleted and it goes ACTIVE. The connection watcher, the callbacks and the passive thread all
 * share zkc, fgcServiceState, connected and the relect flag, which hands a re-election request
 * from the passive thread to the lock-check callback.
 */
package com.huawei.datasight.smallfs.server.ha;

import com.google.common.annotations.VisibleForTesting;
import com.huawei.datasight.smallfs.SmallFSException;
import com.huawei.datasight.smallfs.server.FGCService;
import com.huawei.datasight.smallfs.server.FGCServiceHelper;
import com.huawei.datasight.smallfs.tools.StringHelper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.zookeeper.AsyncCallback.StatCallback;
import org.apache.zookeeper.AsyncCallback.StringCallback;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.KeeperException.Code;
import org.apache.zookeeper.KeeperException.NoNodeException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooDefs.Perms;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;

/**
 * Implementing the list of operations need for ZooKeeper
 * 
 */
public class FGCZKControllerImpl extends FGCAbstractController
        implements
            StringCallback,
            StatCallback
{

    static final Log LOG = LogFactory.getLog(FGCZKControllerImpl.class);

    /**
     * Current client; replaced by createConnection on every initiate(), so callbacks and the
     * passive thread always use whichever session is newest when they read it.
     */
    private ZooKeeper zkc;

    /**
     * Watcher of the current client; it holds that connection's latch, so it is rebuilt together
     * with each new client.
     */
    private ZKWatcher watcher;

    private FGCNode fgcNode;

    /**
     * Starts as FAULTY until initiate() succeeds and moves it to STANDBY; every change goes
     * through setFgcServiceState so the ACTIVE-to-STANDBY/FAULTY rule is applied.
     */
    private FGCServiceState fgcServiceState = FGCServiceState.FAULTY;

    /**
     * Session record path, the session root plus "/" plus this session's id, recomputed in
     * initiate() whenever a new session is opened.
     */
    private String fgczkSessionPath;

    /**
     * Polling period, 10 000 ms, of the passive thread while it waits for a leftover job to
     * finish.
     */
    private static final int SLEEP_INTERVAL = 10 * 1000;

    private Configuration conf;

    /**
     * Non-null only while a passive monitor thread runs; the thread clears it in its finally block
     * and a NODEEXISTS lock result interrupts it and clears it early.
     */
    private Thread passiveMonitorThread;

    private int zkconnecttimeout;

    private String zkConnect;

    private int maxRetryNum;

    private List<ACL> zkAcls;

    /**
     * Set by the watcher on SyncConnected and cleared on Disconnected, AuthFailed or when the
     * client is replaced; the passive thread checks it before promoting itself to ACTIVE.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * Re-election request raised by the passive thread; the lock-check callback consumes it by
     * opening a new session and retrying the lock.
     */
    private AtomicBoolean relect = new AtomicBoolean(false);

    /**
     * Set by close(). The closed client answers the pending lock check with SESSIONEXPIRED, which
     * must not open a new session and take the lock again.
     */
    private volatile boolean closed;

    /**
     * @param conf
     * @param fgcEventListener
     * @throws FGCControllerException
     */
    public FGCZKControllerImpl(final Configuration conf,
            final FGCControllerListener fgcEventListener)
            throws FGCControllerException
    {
        // The constructor blocks inside initiate() until a session is open and the root path
        // exists, or fails with FGCControllerException.
        super(conf, fgcEventListener);
        this.conf = conf;
        initiate();
    }

    /**
     * unsynchronized api for new zookeeper instance
     * @return zkc
     * @throws IOException
     * @throws InterruptedException
     */
    private ZooKeeper getNewZooKeeper() throws IOException, InterruptedException
    {
        // One-shot latch counted down by the watcher on SyncConnected, so the constructor of
        // ZooKeeper returning does not by itself mean the client is usable.
        CountDownLatch zkConnectLatch = new CountDownLatch(1);
        watcher = new ZKWatcher(zkConnectLatch);
        ZooKeeper zk = new ZooKeeper(zkConnect, zkconnecttimeout, watcher);
        // Waits at most zkconnecttimeout ms; a client that never reaches SyncConnected is closed
        // here so no half-open session is left behind, and the caller sees an IOException it can
        // retry.
        if (!zkConnectLatch
                .await(zkconnecttimeout, TimeUnit.MILLISECONDS))
        {
            LOG.error("Connection timed out: couldn't connect to ZooKeeper in "
                    + zkconnecttimeout + " milliseconds");
            zk.close();
            throw new IOException(
                    "Interrupted when connecting to zookeeper server");
        }
        return zk;
    }

    /**
     * unsynchronized api for closing and reopening a connection of the
     * zookeeper
     * @throws IOException
     * @throws InterruptedException
     */
    private void createConnection() throws IOException, InterruptedException
    {
        // The old client is closed first so its session, and any ephemeral lock it holds, is
        // released before a new session is opened.
        if (zkc != null)
        {
            try
            {
                zkc.close();
            } catch (InterruptedException e)
            {
                throw new IOException("Interrupted while closing ZK", e);
            } finally
            {
                // The finally block runs even when close is interrupted, so the fields never keep
                // pointing at a closed client; zkc is null while the new connection is made, which
                // the watcher uses to skip its lock check on this first connect.
                zkc = null;
                connected.set(false);
                watcher = null;
            }
        }
        zkc = getNewZooKeeper();
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Created new connection for " + this);
        }
    }

    /**
     * interface to sleep the given milliseconds before next retry
     * @param sleepMs
     */
    @VisibleForTesting
    protected void sleepFor(int sleepMs)
    {
        // Zero or negative values return immediately without sleeping.
        if (sleepMs > 0)
        {
            try
            {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e)
            {
                // Restores the interrupt flag instead of propagating, so a later sleep on this
                // thread throws at once and the remaining retry pauses are skipped.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * reestablishing the zookeeper session, return false failed to
     * createConnection
     * @return
     */
    private boolean reEstablishSession()
    {
        // Makes at most maxRetryNum attempts with a 5000 ms pause after each failure; with
        // maxRetryNum 3 and every attempt timing out, the wait is about 3 × (zkconnecttimeout +
        // 5000) ms, and a maxRetryNum of 0 or less makes no attempt and returns false.
        int connectionRetryCount = 0;
        boolean success = false;
        while (!success && connectionRetryCount < maxRetryNum)
        {
            try
            {
                createConnection();
                success = true;
            } catch (IOException e)
            {
                LOG.warn(e);
                sleepFor(5000);
            } catch (InterruptedException e)
            {
                LOG.warn(e);
                sleepFor(5000);
            }
            ++connectionRetryCount;
            LOG.info("Establishing zookeeper connection " + connectionRetryCount
                    + " times.");
        }
        return success;
    }

    /**
     * initiate the zookeeper monitor, locker, and handle action base on the
     * zookeeper status when startup
     * @throws FGCControllerException
     */
    private void initiate() throws FGCControllerException
    {
        // Also used as the re-election and session-expiry path, so every call re-reads
        // configuration and opens a brand-new session, replacing fgcNode and fgczkSessionPath with
        // values tied to the new session id.
        zkconnecttimeout = conf.getInt(FGCZKConstants.ZKCONNECTTIMEOUTKEY,
                FGCZKConstants.ZKCONNECTTIMEOUT);
        maxRetryNum = conf.getInt(FGCZKConstants.ZK_CONNECT_RETRY_KEY,
                FGCZKConstants.ZK_CONNECT_RETRY);
        zkConnect = conf.get(FGCZKConstants.ZKQUORUMKEY);
        zkAcls = parseACL();
        if (!reEstablishSession())
        {
            throw new FGCControllerException(
                    "Retry to create a instance of zookeeper " + maxRetryNum
                            + "times failed, please check the zookeeper whether "
                            + "it is normal.");
        }
        try
        {
            // Only the root path is made here; the session root and this session's record node are
            // created after the lock is won, in processResult.
            prepareFGCEnvInZK();
            // The node identity carries the session id, which is written into the lock node and
            // later compared by the watcher to recognise this instance as the holder.
            fgcNode = new FGCNodeImpl(zkc.getSessionId());
            fgczkSessionPath = FGCZKConstants.FGCZKSESSIONROOTPATH + "/"
                    + zkc.getSessionId();
            setFgcServiceState(FGCServiceState.STANDBY);
        } catch (IOException e)
        {
            throw new FGCControllerException("Cannot create controller", e);
        }
    }

    /**
     * parse ACL for the fgc zookeeper paths: with security enabled,
     * authenticated users get all permissions and everyone else read only,
     * otherwise everyone gets all permissions
     */
    private List<ACL> parseACL()
    {
        List<ACL> perms = new ArrayList<ACL>();
        if (UserGroupInformation.isSecurityEnabled())
        {
            perms.add(new ACL(Perms.ALL, Ids.AUTH_IDS));
            perms.add(new ACL(Perms.READ, Ids.ANYONE_ID_UNSAFE));
        } else
        {
            perms.add(new ACL(Perms.ALL, Ids.ANYONE_ID_UNSAFE));
        }
        return perms;
    }

    /**
     * ensure base path exists if missing it will create the parent node it will
     * not delete the path if it already exists, this is helpful not needing
     * manual interaction with zookeeper.
     * @throws IOException
     */
    private void prepareFGCEnvInZK() throws IOException
    {
        // The create is asynchronous, so a latch and a flag carry the callback's outcome back to
        // this thread; OK and NODEEXISTS both count as success, so an existing root is left as it
        // is.
        final CountDownLatch zkPathLatch = new CountDownLatch(1);
        final AtomicBoolean success = new AtomicBoolean(false);
        StringCallback callback = new StringCallback()
        {

            @Override
            public void processResult(int rc, String path, Object ctx,
                    String name)
            {
                if (Code.OK.intValue() == rc || Code.NODEEXISTS.intValue() == rc)
                {
                    LOG.info("Successfully created fgc path : " + FGCZKConstants.FGCZKROOTPATH);
                    success.set(true);
                } else
                {
                    Code code = Code.get(rc);
                    LOG.error("Error : "
                            + KeeperException.create(code, path).getMessage()
                            + ", failed to create fgc available path : "
                            + FGCZKConstants.FGCZKROOTPATH);
                }
                zkPathLatch.countDown();
            }
        };
        zkc.create(FGCZKConstants.FGCZKROOTPATH, new byte[0], zkAcls,
                CreateMode.PERSISTENT, callback, null);
        try
        {
            // Waits up to the session timeout; either a timeout or a callback failure ends in the
            // same IOException.
            if (!zkPathLatch.await(zkc.getSessionTimeout(),
                    TimeUnit.MILLISECONDS) || !success.get())
            {
                throw new IOException("Couldn't create fgc"
                        + " path :" + FGCZKConstants.FGCZKROOTPATH + ", timed out "
                        + zkc.getSessionTimeout() + " millis");
            }
        } catch (InterruptedException e)
        {
            // Restores the interrupt flag before converting to IOException so callers up the stack
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted when creating the "
                    + "fgc available path : "
                    + FGCZKConstants.FGCZKROOTPATH, e);
        }
    }

    /**
     * Connection watcher for one client; it ends the connect wait and maps connection states to
     * controller states.
     */
    class ZKWatcher implements Watcher
    {
        private CountDownLatch zkConnectLatch;

        public ZKWatcher(CountDownLatch zkConnectLatch)
        {
            this.zkConnectLatch = zkConnectLatch;
        }

        @Override
        public void process(WatchedEvent event)
        {
            // On a reconnect within a live session zkc is set, so the holder of the lock node is
            // read and, if it is this session and no passive thread is running, the controller
            // goes back to ACTIVE; on the first connect of a new client zkc is still null and the
            // check is skipped.
            if (KeeperState.SyncConnected.equals(event.getState()))
            {
                LOG.info("SyncConnected event in ZKWatcher");
                connected.set(true);
                zkConnectLatch.countDown();
                FGCNode activeNode = null;
                if (zkc != null)
                {
                    activeNode = getActiveNode();
                }
                if (activeNode != null && passiveMonitorThread == null
                        && zkc != null
                        && zkc.getSessionId() == Long
                                .parseLong(((FGCNodeImpl) activeNode)
                                        .getSessionID()))
                {
                    setFgcServiceState(FGCServiceState.ACTIVE);
                }
            }

            // Losing the connection always drops to STANDBY, which from ACTIVE also stops the
            // controller through setFgcServiceState.
            if (KeeperState.Disconnected.equals(event.getState()))
            {
                LOG.info("Disconnected event in ZKWatcher");
                connected.set(false);
                setFgcServiceState(FGCServiceState.STANDBY);
            }
            // Authentication failure drops to FAULTY; from ACTIVE this also stops the controller.
            if (KeeperState.AuthFailed.equals(event.getState()))
            {
                LOG.info("AuthFailed event in ZKWatcher");
                connected.set(false);
                setFgcServiceState(FGCServiceState.FAULTY);
            }
        }
    }

    @Override
    public void run()
    {
        // Entry point of an election round; the outcome arrives later in processResult(int,
        // String, Object, String).
        setFgcServiceState(FGCServiceState.STANDBY);
        createLock();
    }

    /**
     * A code block for create lock file.
     */
    private void createLock()
    {
        try
        {
            // The lock is ephemeral, so ZooKeeper removes it when this session ends, and the
            // lock-check callback of other instances then sees NONODE and retries; the data
            // written is this node's identity, which getActiveNode reads back.
            zkc.create(FGCZKConstants.FGCZKLOCKPATH, getLockFileContent(),
                    zkAcls, CreateMode.EPHEMERAL, this, null);
        } catch (UnknownHostException e)
        {
            LOG.error("Unable to creat fgc lock", e);
            // Only failure to build the lock content ends here; a failed create arrives through
            // the callback instead.
            setFgcServiceState(FGCServiceState.FAULTY);
        }
    }

    private byte[] getLockFileContent() throws UnknownHostException
    {
        return StringHelper.toBytes(fgcNode.getData());
    }

    /**
     * Result of the asynchronous lock create. OK means this session now owns the lock; NODEEXISTS
     * means another session owns it, and both cases keep the exists-based poll on the lock node
     * going.
     */
    public void processResult(int rc, String path, Object ctx, String name)
    {
        Code code = Code.get(rc);
        if (code == Code.OK)
        {
            // Skipped when the watcher already set ACTIVE, in which case only the lock poll is
            // restarted.
            if (fgcServiceState != FGCServiceState.ACTIVE)
            {
                LOG.info("Got create fgc lock OK");
                try
                {
                    getFgcControllerListener().stateChange(
                            FGCServiceState.ACTIVE, FGCServiceState.ACTIVE,
                            null);
                } catch (IOException | SmallFSException e)
                {
                    LOG.error("Encountered error on state change", e);
                }
                List<FGCSessionDetail> list = null;
                boolean staleJobsRunning = false;
                try
                {
                    // Must run before this session's own record node is created below, so the scan
                    // only returns job records left under other session ids.
                    list = getStaleSessionIDs();
                    LOG.info("Get stale session IDs");
                } catch (FGCControllerException e1)
                {
                    staleJobsRunning = true;
                    // If stale records cannot be read, the controller stops in SAFEMODE and
                    // returns without starting the lock poll or calling becomeActive.
                    setFgcServiceState(FGCServiceState.SAFEMODE);
                    return;
                }
                // Two or more leftover jobs are only logged; because the count is not 1 they then
                // fall into the cleanup branch, so with three leftover records all are deleted and
                // no passive wait happens.
                if (list.size() > 1)
                {
                    LOG.error("Should not have multiple stale jobs");
                }
                if (list.size() == 1)
                {
                    LOG.info("GOT stale session ID");
                    staleJobsRunning = true;
                } else
                {
                    try
                    {
                        // Clean all existing ids
                        LOG.info("Cleanup stale IDs");
                        // Cleanup failure is logged but does not stop the controller from becoming
                        // ACTIVE.
                        cleanUpStaleIDs();
                    } catch (FGCControllerException e)
                    {
                        LOG.error("Cannot clean up stale ids", e);
                    }
                }
                if (staleJobsRunning)
                {
                    LOG.info("Handle passive mode");
                    // Safe to take the first element: staleJobsRunning is only true here when the
                    // list has exactly one entry.
                    FGCSessionDetail staleJob = list.get(0);
                    handlePassiveMode(staleJob);
                } else
                {
                    LOG.info("No stale jobs, set active");
                    setFgcServiceState(FGCServiceState.ACTIVE);
                }
                try
                {
                    // The session root is created lazily by the lock winner; the blocking create
                    // of this session's node fails with NODEEXISTS if it already exists, which
                    // lands in SAFEMODE.
                    if (null == zkc.exists(FGCZKConstants.FGCZKSESSIONROOTPATH, false))
                    {
                        LOG.info("Create session root path");
                        zkc.create(FGCZKConstants.FGCZKSESSIONROOTPATH, new byte[0],
                                zkAcls, CreateMode.PERSISTENT);
                    }
                    LOG.info("Create session path");
                    zkc.create(fgczkSessionPath, new byte[0], zkAcls,
                            CreateMode.PERSISTENT);
                } catch (KeeperException | InterruptedException e)
                {
                    LOG.error("error creating session node", e);
                    setFgcServiceState(FGCServiceState.SAFEMODE);
                    return;
                }
                // Reached only after this session's record node exists, so jobs reported from now
                // on have a parent node to be created under.
                getFgcControllerListener().becomeActive();
            }
            monitorLockNodeAsync();
        }
        if (code == Code.NODEEXISTS)
        {
            // Another instance holds the lock, so any passive wait this instance started for a
            // leftover job is abandoned.
            if (passiveMonitorThread != null)
            {
                LOG.info("passiveMonitorThread interrupt");
                passiveMonitorThread.interrupt();
                passiveMonitorThread = null;
            }
            monitorLockNodeAsync();
        }
    }

    /**
     * handle passive mode when new zk leader been role as active, it's need to
     * startup a thread to monitor the stale job has been finished
     * @param detail
     */
    private void handlePassiveMode(final FGCSessionDetail detail)
    {
        // The detail fields are copied to finals so the thread body can read them after this
        // method returns.
        final String staleID = detail.jobId;
        final String jobName = detail.jobName;
        final String jobStartTime = detail.jobStartTime;

        // PASSIVE_ACTIVE marks that this instance holds the lock but must not act as fully ACTIVE
        // until the leftover job is resolved.
        setFgcServiceState(FGCServiceState.PASSIVE_ACTIVE);
        // A thread that is still running is reused, so a second call while one is active starts
        // nothing new.
        if (passiveMonitorThread == null)
        {
            passiveMonitorThread = new Thread("FGC Passive monitor thread")
            {

                @Override
                public void run()
                {
                    try
                    {
                        LOG.info("Passive mode monitor # Found stale ID "
                                + staleID);
                        // A job the helper cannot find is not waited on; the thread goes straight
                        // to cleanup and promotion.
                        if (FGCServiceHelper.getJob(staleID, getConf()) != null)
                        {
                            // Polls every SLEEP_INTERVAL ms until the job reports finished; an
                            // interrupt during the sleep, such as from the NODEEXISTS branch, ends
                            // the thread in SAFEMODE.
                            while (!FGCServiceHelper.confirmJobIDFinished(
                                    staleID, getConf()))
                            {
                                try
                                {
                                    Thread.sleep(SLEEP_INTERVAL);
                                    LOG.info("Wait for JOB to finish");
                                } catch (InterruptedException e)
                                {
                                    setFgcServiceState(
                                            FGCServiceState.SAFEMODE);
                                    return;
                                }
                            }
                            if (FGCServiceHelper.isJobSuccess(staleID,
                                    getConf()))
                            {
                                LOG.info("Job success found");
                                // The listener receives the leftover job's id, name and start time
                                // under the keys JOB_ID, JOB_NAME and JOB_START_TIME so it can
                                // take over after that job's success.
                                Map<String, Object> info = new HashMap<String, Object>(
                                        1);
                                info.put("JOB_ID", staleID);
                                info.put("JOB_NAME", jobName);
                                info.put("JOB_START_TIME", jobStartTime);
                                getFgcControllerListener().stateChange(
                                        fgcServiceState, FGCServiceState.ACTIVE,
                                        info);
                            }
                        } else
                        {
                            LOG.error(
                                    "Passive mode monitor unable to get job info, continue without failover");
                        }
                        LOG.info("Clean up stale ids");
                        // The leftover records are removed only after the job finished or could
                        // not be found, so a failure earlier leaves them for the next winner.
                        cleanUpStaleIDs();
                        // Promotes only if the connection is still up and nothing else changed the
                        // state meanwhile; otherwise it asks for re-election, which the lock-check
                        // callback carries out on its next OK, CONNECTIONLOSS or OPERATIONTIMEOUT
                        // result.
                        if (connected.get() && fgcServiceState
                                .equals(FGCServiceState.PASSIVE_ACTIVE))
                        {
                            LOG.info(
                                    "Shift from passive active to active");
                            setFgcServiceState(FGCServiceState.ACTIVE);
                        } else
                        {
                            LOG.info(
                                    "Not connected in PASSIVE_ACTIVE thread, cannot make active, enter re-relection");
                            relect.set(true);
                        }
                    } catch (FGCControllerException e)
                    {
                        LOG.error("error handling passive mode", e);
                        setFgcServiceState(FGCServiceState.SAFEMODE);
                        return;
                    } catch (IOException | SmallFSException e)
                    {
                        LOG.error(
                                "error handling passive mode, consider re-election",
                                e);
                        // Listener or helper failures do not stop the controller; they request a
                        // new election instead.
                        relect.set(true);
                        return;
                    } finally
                    {
                        LOG.info("Passive thread end");
                        // Cleared on every exit path so a later handlePassiveMode call can start a
                        // fresh thread and the watcher's ACTIVE check is no longer blocked.
                        passiveMonitorThread = null;
                    }
                }
            };

            passiveMonitorThread.start();
        }
    }

    /**
     * create a exist monitor. it's will be trigger if a ephemeral node
     * destroyed
     */
    private void monitorLockNodeAsync()
    {
        // No watch is set; the callback re-issues this check itself, so the lock node is
        // effectively polled by a chain of asynchronous calls, with the client passed as context.
        zkc.exists(FGCZKConstants.FGCZKLOCKPATH, false, this, zkc);
    }

    // ////////////////////////////////////////////////////////////////
    // / Monitor getLockNode
    // ////////////////////////////////////////////////////////////////
    @Override
    public void processResult(int rc, String path, Object ctx, Stat stat)
    {
        // After close() the client answers pending calls with errors; returning here ends the poll
        // chain.
        if (closed)
        {
            return;
        }
        Code code = Code.get(rc);

        // The lock still exists or the server could not answer; unless a re-election is pending,
        // the poll simply continues.
        if (code == Code.OK || code == Code.CONNECTIONLOSS
                || code == Code.OPERATIONTIMEOUT)
        {
            if (relect.get())
            {
                relect.set(false);
                LOG.info("Joining reelection");
                try
                {
                    // Re-election opens a new session, which releases any lock held by the old
                    // one, and then competes for the lock again.
                    initiate();
                    LOG.info("Attempting to get fgc zk lock");
                    createLock();
                } catch (FGCControllerException e)
                {
                    LOG.error("Unrecoverable error");
                    setFgcServiceState(FGCServiceState.FAULTY);
                    // Failure to reopen a session after all retries is treated as fatal for the
                    // whole service.
                    FGCService.initateShutdown();
                }
            }
            monitorLockNodeAsync();
        } else if (code == Code.NONODE)
        {
            LOG.info("Attempting to get fgc zk lock");
            createLock();
        } else if (code == Code.SESSIONEXPIRED)
        {
            LOG.info("Session expired");
            setFgcServiceState(FGCServiceState.STANDBY);
            try
            {
                initiate();
                LOG.info("Attempting to get fgc zk lock");
                createLock();
            } catch (FGCControllerException e)
            {
                LOG.error("Unrecoverable error");
                setFgcServiceState(FGCServiceState.FAULTY);
                FGCService.initateShutdown();
            }
        } else
        {
            // Any other result code keeps the poll going without changing state.
            LOG.warn("Got code in zk monitor thread " + code);
            monitorLockNodeAsync();
        }
    }

    @Override
    public FGCNode getActiveNode()
    {
        // Returns null when the lock node is absent or cannot be read.
        FGCNode activeNode = null;
        try
        {
            Stat newStat = new Stat();
            // Reads the lock node without a watch; its data is what the holder wrote in
            // createLock.
            byte[] data = zkc.getData(FGCZKConstants.FGCZKLOCKPATH, false,
                    newStat);
            activeNode = new FGCNodeImpl();
            activeNode.fillData(StringHelper.toString(data));
        } catch (KeeperException | InterruptedException e)
        {
            if (e instanceof NoNodeException)
            {
                LOG.warn("No active node found");
            } else
            {
                LOG.error("Error getting active node", e);
            }
        }
        return activeNode;
    }

    /**
     * interface for get state of fgc controller
     */
    @Override
    public FGCServiceState getControllerState()
    {
        return fgcServiceState;
    }

    /**
     * interface for get fgc node info
     */
    public FGCNode getFgcNode()
    {
        return fgcNode;
    }

    /**
     * Records a scheduler job under this session's node so a later lock winner can find it if this
     * instance dies before the job finishes.
     */
    @Override
    public void fgcSchedulerJobIDSubmitted(String fgcJobID)
    {
        LOG.info("FJob submitted event " + fgcJobID);
        try
        {
            zkc.create(fgczkSessionPath + "/" + fgcJobID, new byte[0],
                    zkAcls, CreateMode.PERSISTENT);
        } catch (KeeperException | InterruptedException e)
        {
            LOG.error("Error in fgc zk contoller thread", e);
        }
    }

    @Override
    public void fgcSchedulerJobIDFinsihed(String fgcJobID)
    {
        LOG.info("FJob finished event " + fgcJobID);
        try
        {
            // Version -1 deletes regardless of version; the job's child records must already be
            // gone, because ZooKeeper refuses to delete a node that still has children.
            zkc.delete(fgczkSessionPath + "/" + fgcJobID, -1);
        } catch (InterruptedException | KeeperException e)
        {
            if (e instanceof NoNodeException)
            {
                LOG.warn("Unable to update job finish " + e.getMessage());
            } else
            {
                LOG.error("Error in fgc zk contoller thread", e);
            }
        }
    }

    /**
     * Stores name and start time as "name#start", which processFGCJobsIDs splits back; a name
     * containing '#' gives more than two parts and is read back without name and start time.
     */
    @Override
    public void fgcYarnJobIDSubmitted(String fgcJobID, FGCSessionDetail detail)
    {
        LOG.info("Job submitted event " + fgcJobID + " yarn id :" + detail.jobId);
        try
        {
            zkc.create(fgczkSessionPath + "/" + fgcJobID + "/" + detail.jobId,
                    StringHelper.toBytes(detail.jobName + "#" + detail.jobStartTime), zkAcls,
                    CreateMode.PERSISTENT);
        } catch (KeeperException | InterruptedException e)
        {
            LOG.error("Error in fgc zk contoller thread", e);
        }
    }

    @Override
    public void fgcYarnJobIDFinished(String fgcJobID, String yarnJobID)
    {
        LOG.info("Job finished event " + fgcJobID + " yarn id :" + yarnJobID);
        try
        {
            // Removes only the yarn job record; the parent scheduler job node is removed by
            // fgcSchedulerJobIDFinsihed.
            zkc.delete(fgczkSessionPath + "/" + fgcJobID + "/" + yarnJobID, -1);
        } catch (KeeperException | InterruptedException e)
        {
            LOG.error("Error in fgc zk contoller thread", e);
        }
    }

    @Override
    public List<FGCSessionDetail> getStaleSessionIDs()
            throws FGCControllerException
    {
        // Walks session root, then each session, then each scheduler job, and flattens every yarn
        // job record into one list; a missing node at any level ends the walk and returns what was
        // collected so far.
        List<FGCSessionDetail> jobIds = new ArrayList<FGCSessionDetail>();
        try
        {
            List<String> fgcSessionIDs = zkc
                    .getChildren(FGCZKConstants.FGCZKSESSIONROOTPATH, false);
            if (null != fgcSessionIDs)
            {
                for (String fgcSessionID : fgcSessionIDs)
                {
                    String fgcSessionPath = FGCZKConstants.FGCZKSESSIONROOTPATH + "/"
                            + fgcSessionID;
                    List<String> fgcJobIds = zkc.getChildren(fgcSessionPath,
                            false);
                    if (null != fgcJobIds)
                    {
                        processFGCJobsIDs(jobIds, fgcSessionPath, fgcJobIds);
                    }
                }
            }
        } catch (KeeperException | InterruptedException e)
        {
            if (!(e instanceof NoNodeException))
            {
                throw new FGCControllerException("Error getting stale session ids", e);
            }
        }
        return jobIds;
    }

    /**
     * process fgc job id and add to final jobids array
     * @param jobIds
     * @param fgcSessionPath
     * @param fgcJobIds
     * @throws KeeperException
     * @throws InterruptedException
     */
    private void processFGCJobsIDs(List<FGCSessionDetail> jobIds,
            String fgcSessionPath, List<String> fgcJobIds)
            throws KeeperException, InterruptedException
    {
        // For a record with data "merge#42" the detail gets jobName "merge" and jobStartTime "42";
        // data without exactly one '#' leaves both null and keeps only the id.
        for (String fgcJobId : fgcJobIds)
        {
            String fgcJobIDPath = fgcSessionPath + "/" + fgcJobId;
            List<String> yarnJobIds = zkc.getChildren(fgcJobIDPath, false);
            if (null != yarnJobIds)
            {
                for (String id : yarnJobIds)
                {
                    FGCSessionDetail jobDetail = new FGCSessionDetail();
                    String yarnJobIDPath = fgcJobIDPath + "/" + id;
                    byte[] data = zkc.getData(yarnJobIDPath, false, null);
                    String[] split = StringHelper.toString(data).split("#");
                    jobDetail.jobId = id;
                    if (split.length == 2)
                    {
                        jobDetail.jobName = split[0];
                        jobDetail.jobStartTime = split[1];
                    }
                    jobIds.add(jobDetail);
                }
            }
        }
    }

    /**
     * close fgc zookeeper connection, in normal case, fgc should disconnect
     * any connection on close
     */
    @Override
    public void close()
    {
        // Set before closing so the lock-check callback ignores the errors the closed client
        // reports, rather than opening a new session.
        closed = true;
        if (null != zkc && zkc.getState() != ZooKeeper.States.CLOSED)
        {
            try
            {
                // Only an ACTIVE instance removes its own session record; in other states the
                // records are left for the next lock winner to clean up, and if job records still
                // sit under it the delete fails and only the error is logged.
                if (fgcServiceState == FGCServiceState.ACTIVE)
                {
                    // Not delete the session node if the service is in faulty,
                    // we should clean in the new leader
                    if (null != zkc.exists(fgczkSessionPath, false))
                    {
                        zkc.delete(fgczkSessionPath, -1);
                    }
                }
            } catch (InterruptedException | KeeperException e)
            {
                LOG.error("Error cleanning session path on close connection",
                        e);
            }
            try
            {
                // Closing ends the session, which removes the ephemeral lock so another instance
                // can win the election.
                zkc.close();
                LOG.info("FGCZK client closing connection");
            } catch (InterruptedException e)
            {
                LOG.error("Error closing connection", e);
            }
        }
    }

    private void setFgcServiceState(final FGCServiceState fgcServiceState)
    {
        LOG.info("State change in " + fgczkSessionPath
                + " controller " + fgcServiceState);
        // Leaving ACTIVE for STANDBY or FAULTY stops the service controller first; moves from
        // ACTIVE to SAFEMODE or PASSIVE_ACTIVE, and all moves from other states, only update the
        // field.
        if (this.fgcServiceState.equals(FGCServiceState.ACTIVE) && (fgcServiceState.equals(FGCServiceState.STANDBY) || fgcServiceState.equals(FGCServiceState.FAULTY)))
        {
            LOG.warn("Switch back from ACTIVE");
            FGCService.stopController();
        }
        this.fgcServiceState = fgcServiceState;
    }

    /**
     * cleanup stale session and job id under zookeeper
     * @return
     * @throws FGCControllerException
     */
    private FGCZKControllerImpl cleanUpStaleIDs() throws FGCControllerException
    {
        // Deletes bottom-up, yarn records before their job node and job nodes before their session
        // node, because ZooKeeper only deletes childless nodes; the current session's records are
        // skipped.
        try
        {
            List<String> fgcSessionIDs = zkc
                    .getChildren(FGCZKConstants.FGCZKSESSIONROOTPATH, false);
            String sessionId = zkc.getSessionId() + "";
            if (null != fgcSessionIDs)
            {
                for (String fgcSessionID : fgcSessionIDs)
                {
                    if (fgcSessionID.equals(sessionId))
                    {
                        LOG.info("Skip current session in cleanup");
                        continue;
                    }
                    String fgcSessionPath = FGCZKConstants.FGCZKSESSIONROOTPATH + "/"
                            + fgcSessionID;
                    List<String> fgcJobIds = zkc.getChildren(fgcSessionPath,
                            false);
                    if (null != fgcJobIds)
                    {
                        for (String fgcJobId : fgcJobIds)
                        {
                            String fgcJobPath = fgcSessionPath + "/" + fgcJobId;
                            List<String> yarnJobIds = zkc.getChildren(
                                    fgcJobPath, false);
                            for (String yarnID : yarnJobIds)
                            {
                                zkc.delete(fgcJobPath + "/" + yarnID, -1);
                            }
                            zkc.delete(fgcJobPath, -1);
                        }
                    }
                    zkc.delete(fgcSessionPath, -1);
                }
            }
        } catch (KeeperException | InterruptedException e)
        {
            // A node vanishing mid-walk stops the cleanup silently with part of the tree left; any
            // other error is thrown to the caller.
            if (!(e instanceof NoNodeException))
            {
                throw new FGCControllerException("Error cleaningup stale session ids",
                        e);
            }
        }
        return this;
    }

    /**
     * Unlike cleanUpStaleIDs, this removes every session including the current one and then the
     * session root itself, and it only logs errors.
     */
    @VisibleForTesting
    public FGCZKControllerImpl cleanUp()
    {
        if (zkc == null)
        {
            return this;
        }
        // Nothing can be deleted through a closed client, so it returns without touching
        // ZooKeeper.
        if (zkc.getState() == ZooKeeper.States.CLOSED)
        {
            return this;
        }
        try
        {
            List<String> fgcSessionIDs = null;
            // The existence check avoids a NoNodeException when the session root was never
            // created, for example when no instance has won the lock yet.
            Stat sessioFolderExists = zkc.exists(
                    FGCZKConstants.FGCZKSESSIONROOTPATH, false);
            if (sessioFolderExists != null)
            {
                fgcSessionIDs = zkc
                        .getChildren(FGCZKConstants.FGCZKSESSIONROOTPATH, false);
            }
            if (null != fgcSessionIDs)
            {
                for (String fgcSessionID : fgcSessionIDs)
                {
                    List<String> fgcJobIds = zkc.getChildren(
                            FGCZKConstants.FGCZKSESSIONROOTPATH + "/" + fgcSessionID, false);
                    if (null != fgcJobIds)
                    {
                        for (String fgcJobId : fgcJobIds)
                        {
                            List<String> yarnJobIds = zkc.getChildren(
                                    FGCZKConstants.FGCZKSESSIONROOTPATH + "/" + fgcSessionID
                                            + "/" + fgcJobId, false);
                            for (String yarnID : yarnJobIds)
                            {
                                zkc.delete(FGCZKConstants.FGCZKSESSIONROOTPATH + "/"
                                        + fgcSessionID + "/" + fgcJobId + "/"
                                        + yarnID, -1);
                            }
                            zkc.delete(FGCZKConstants.FGCZKSESSIONROOTPATH + "/" + fgcSessionID
                                    + "/" + fgcJobId, -1);
                        }
                    }
                    zkc.delete(
                            FGCZKConstants.FGCZKSESSIONROOTPATH + "/" + fgcSessionID, -1);
                }
            }
            // The session root is deleted last, after all its children are gone.
            if (sessioFolderExists != null)
            {
                zkc.delete(FGCZKConstants.FGCZKSESSIONROOTPATH, -1);
            }
        } catch (KeeperException | InterruptedException e)
        {
            LOG.error("Error in cleanup for testcase", e);
        }
        return this;
    }

}
