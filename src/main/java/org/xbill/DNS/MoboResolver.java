/*
 * Extends SimpleResolver so that async queries can run on a caller-supplied work queue. UDP
 * exchanges go through UDPClient with an optional SocketBinder. makeResolver builds a resolver for
 * one host and sets its binder, queue and timeout. With a queue set, sendAsync wraps the query in
 * a ResolveThread, submits it and returns an Integer id at once. Otherwise sendAsync falls back to
 * the base class.
 */
package org.xbill.DNS;

import java.io.IOException;
import java.net.UnknownHostException;

public class MoboResolver extends SimpleResolver {

    private SocketBinder socketBinder;
    private WorkQueue workQueue;

    public MoboResolver() throws UnknownHostException {
        super();
    }

    public MoboResolver(String hostname) throws UnknownHostException {
        super(hostname);
    }

    //in millis
    public static MoboResolver makeResolver(final String host,
                                            final SocketBinder binder,
                                            final WorkQueue workQueue,
                                            final long timeoutMS) throws UnknownHostException {
        final MoboResolver moboResolver = new MoboResolver(host);
        // A null binder leaves the field unset, so UDP sends pass null to UDPClient.
        if (binder != null) moboResolver.setSocketBinder(binder);
        moboResolver.setWorkQueue(workQueue);
        // The timeout is truncated to whole seconds: 2500 ms gives 2, and anything under 1000 ms
        // gives 0.
        moboResolver.setTimeout((int) (timeoutMS / 1000));
        return moboResolver;
    }


    @Override
    public Object sendAsync(final Message query, final ResolverListener listener) {
        if (workQueue == null) return super.sendAsync(query, listener);

        final Integer id;

        // The counter is incremented under this resolver's lock, so concurrent calls on one
        // instance get distinct ids.
        synchronized (this) {
            id = new Integer(uniqueID++);
        }//synch

        final Record queryRecord = query.getQuestion();

        final String resolving =
                queryRecord != null ?
                        queryRecord.getName().toString() : "(none)";

        final String workName =
                this.getClass() + ": " + resolving;


        final java.lang.Runnable runnable =
                new ResolveThread(this, query, id, listener);
        // The method returns before the query runs. The returned id is the same one handed to the
        // ResolveThread.
        workQueue.submit(runnable);
        return id;

    }//sendAsync

    public void setSocketBinder(SocketBinder socketBinder) {
        this.socketBinder = socketBinder;
    }

    public void setWorkQueue(WorkQueue workQueue) {
        this.workQueue = workQueue;
    }

    @Override
    public byte[] udpclientSendrecv(byte[] out, int max, long endTime)
            throws IOException {
        // localAddress and address are inherited from the base resolver. socketBinder may be null
        // when makeResolver got none.
        return UDPClient.sendrecv(localAddress, address, out, max, endTime,
                socketBinder);
    }

    /**
     * Receives each query task from sendAsync; how and when it runs the task is up to the
     * implementer.
     */
    public interface WorkQueue {

        void submit(java.lang.Runnable task);

    }//interface

}//class
