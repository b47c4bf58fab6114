package org.xbill.DNS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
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

/**
 * The app's resolver (MoboResolver over the project's dnsjava copies) asks a DNS server on
 * loopback: every UDP socket goes through the socket binder first, and asynchronous queries run on
 * the caller's work queue.
 */
public class MoboResolverTest {

    private DatagramSocket server;
    private Thread serverThread;

    /** Answers each A query with 192.0.2.7, until closed. */
    @Before
    public void startServer() throws Exception {
        server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10_000);
        serverThread = new Thread(() -> {
            byte[] buf = new byte[512];
            while (!server.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    server.receive(p);
                    byte[] query = new byte[p.getLength()];
                    System.arraycopy(p.getData(), 0, query, 0, p.getLength());
                    Message m = new Message(query);
                    Message answer = new Message(m.getHeader().getID());
                    answer.getHeader().setFlag(Flags.QR);
                    answer.addRecord(m.getQuestion(), Section.QUESTION);
                    answer.addRecord(new ARecord(m.getQuestion().getName(), DClass.IN, 60,
                            InetAddress.getByName("192.0.2.7")), Section.ANSWER);
                    byte[] out = answer.toWire();
                    server.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                } catch (Exception e) {
                    return;
                }
            }
        });
        serverThread.setDaemon(true);
        serverThread.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        serverThread.join(2000);
    }

    @Test
    public void resolvesThroughBinderAndWorkQueue() throws Exception {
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
            new Thread(task).start();
        };

        MoboResolver resolver = MoboResolver.makeResolver("127.0.0.1", binder, queue, 5000);
        resolver.setPort(server.getLocalPort());
        InetSocketAddress serverAddress = new InetSocketAddress("127.0.0.1", server.getLocalPort());

        Message query = Message.newQuery(Record.newRecord(Name.fromString("example.test."), Type.A, DClass.IN));
        Message response = resolver.send(query);
        assertEquals(Rcode.NOERROR, response.getRcode());
        Record[] answers = response.getSectionArray(Section.ANSWER);
        assertEquals(1, answers.length);
        assertEquals(InetAddress.getByName("192.0.2.7"), ((ARecord) answers[0]).getAddress());
        assertEquals(1, bound.size());
        assertEquals(serverAddress, bound.get(0));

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
                        answeredId.set(id);
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1, queued.size());
        assertEquals(id, answeredId.get());
        assertNotNull(asyncAnswer.get());
        assertEquals("other.test.", asyncAnswer.get().getQuestion().getName().toString());
        assertEquals(2, bound.size());
    }
}
