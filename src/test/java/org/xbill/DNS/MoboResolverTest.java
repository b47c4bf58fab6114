package org.xbill.DNS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.standin.DnsStandIn;

/**
 * The app's resolver (MoboResolver over the project's SimpleResolver stand-in) asks a DNS server on
 * loopback: every UDP socket goes through the socket binder first, and asynchronous queries run on
 * the caller's work queue.
 */
public class MoboResolverTest {

    private DnsStandIn server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so the resolver must be pointed at it with
        // setPort.
        server = new DnsStandIn(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 60_000);
        server.addresses.put("example.test", "192.0.2.7");
        server.addresses.put("other.test", "192.0.2.7");
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void resolvesThroughBinderAndWorkQueue() throws Exception {
        // Thread-safe lists, because the binder and the queue are also called from worker threads.
        final List<SocketAddress> bound = new CopyOnWriteArrayList<>();
        SocketBinder binder = new SocketBinder() {
            @Override
            public void bindSocket(Socket s, SocketAddress socketaddr) {
                bound.add(socketaddr);
            }

            @Override
            public void bindDatagramSocket(DatagramSocket s, SocketAddress socketaddr) {
                assertNotNull(s);
                bound.add(socketaddr);
            }
        };
        final List<Runnable> queued = new CopyOnWriteArrayList<>();
        MoboResolver.WorkQueue queue = task -> {
            queued.add(task);
            // Each task runs on its own thread, so the answer arrives off the test thread and the
            // latch is what waits for it.
            new Thread(task).start();
        };

        MoboResolver resolver = MoboResolver.makeResolver("127.0.0.1", binder, queue, 5000);
        resolver.setPort(server.socket.getLocalPort());

        Message query = Message.newQuery(Record.newRecord(Name.fromString("example.test."), Type.A, DClass.IN));
        Message response = resolver.send(query);
        assertEquals(Rcode.NOERROR, response.getRcode());
        Record[] answers = response.getSectionArray(Section.ANSWER);
        assertEquals(1, answers.length);
        assertEquals(InetAddress.getByName("192.0.2.7"), ((ARecord) answers[0]).getAddress());
        // One synchronous UDP query binds exactly one socket.
        assertEquals(1, bound.size());

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Object> answeredId = new AtomicReference<>();
        final AtomicReference<Message> asyncAnswer = new AtomicReference<>();
        Object id = resolver.sendAsync(Message.newQuery(Record.newRecord(Name.fromString("other.test."), Type.A, DClass.IN)),
                new ResolverListener() {
                    @Override
                    public void receiveMessage(Object id, Message m) {
                        answeredId.set(id);
                        asyncAnswer.set(m);
                        done.countDown();
                    }

                    @Override
                    public void handleException(Object id, Exception e) {
                        // A failure also releases the latch so the wait does not run out; the null
                        // answer then fails the check below.
                        answeredId.set(id);
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The asynchronous query went through the caller's queue exactly once and bound a second
        // socket.
        assertEquals(1, queued.size());
        assertEquals(id, answeredId.get());
        assertNotNull(asyncAnswer.get());
        assertEquals("other.test.", asyncAnswer.get().getQuestion().getName().toString());
        assertEquals(2, bound.size());
    }
}
