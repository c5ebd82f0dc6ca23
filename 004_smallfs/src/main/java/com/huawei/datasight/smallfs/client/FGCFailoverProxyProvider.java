/*
 * Provides Hadoop's failover proxy interface for a pair of FGC proxies, plus the retry policy that
 * decides when a failed call switches between them. RetryProxy asks getProxy for the current
 * target. When FGCFailoverPolicy answers FAILOVER_AND_RETRY, RetryProxy calls performFailover,
 * which toggles between the two proxies. The active proxy starts as the first constructor
 * argument.
 */
package com.huawei.datasight.smallfs.client;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

import org.apache.hadoop.io.retry.FailoverProxyProvider;
import org.apache.hadoop.io.retry.RetryPolicy;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.ipc.RemoteException;
import org.apache.hadoop.ipc.StandbyException;
import org.apache.hadoop.net.ConnectTimeoutException;

public class FGCFailoverProxyProvider<T> implements FailoverProxyProvider<T> {

    private Class<T> iface;
    private T currentlyActive;
    private T impl1;
    private T impl2;

    private int failoversOccurred = 0;

    public FGCFailoverProxyProvider(Class<T> iface, T activeImpl, T standbyImpl) {
        this.iface = iface;
        this.impl1 = activeImpl;
        this.impl2 = standbyImpl;
        currentlyActive = impl1;
    }

    @Override
    public synchronized ProxyInfo<T> getProxy() {
        return new ProxyInfo<T>(currentlyActive, currentlyActive.toString());
    }

    /**
     * Compares the failed proxy by identity. A failure on the first proxy switches to the second,
     * and anything else switches back to the first, so repeated failovers alternate. The method is
     * synchronized with getProxy so callers see one consistent current proxy.
     */
    @Override
    public synchronized void performFailover(Object currentProxy) {
        if (impl1 == currentProxy) {
            currentlyActive = impl2;
        } else {
            currentlyActive = impl1;
        }
        failoversOccurred++;

    }

    @Override
    public Class<T> getInterface() {
        return iface;
    }

    /**
     * Stops both underlying proxies, whichever one is active.
     */
    @Override
    public void close() throws IOException {
        RPC.stopProxy(impl1);
        RPC.stopProxy(impl2);
    }

    public int getFailoversOccurred() {
        return failoversOccurred;
    }

    public synchronized T getCurrentlyActive() {
        return currentlyActive;
    }

    public static class FGCFailoverPolicy implements RetryPolicy {
        private int maxFailovers;

        public FGCFailoverPolicy(int maxFailovers) {
            this.maxFailovers = maxFailovers;
        }

        /**
         * Returns true only for a RemoteException whose server-side class unwraps to
         * StandbyException, meaning the remote node reported itself as standby.
         */
        private static boolean isWrappedStandbyException(Exception e) {
            if (!(e instanceof RemoteException)) {
                return false;
            }
            Exception unwrapped = ((RemoteException) e).unwrapRemoteException(
                StandbyException.class);
            return unwrapped instanceof StandbyException;
        }

        /**
         * Neither the retry count nor the idempotency flag is consulted; only the exception type
         * and the failover count decide. Any other exception fails the call at once.
         */
        @Override
        public RetryAction shouldRetry(Exception e, int retries, int failovers,
            boolean isIdempotentOrAtMostOnce) {
            // failovers counts the failovers so far. With a limit of 3, errors after 0, 1 and 2
            // failovers retry; the next one fails.
            if (failovers < maxFailovers && (e instanceof ConnectException
                || e instanceof NoRouteToHostException || e instanceof UnknownHostException
                || e instanceof StandbyException || e instanceof ConnectTimeoutException
                || e instanceof EOFException || isWrappedStandbyException(e))) {
                return RetryAction.FAILOVER_AND_RETRY;
            }
            return RetryAction.FAIL;
        }
    }

    public void connectionSuccess() {
        // do nothing at present
    }

}
