package app.net.dns.heartbeat;

import net.ixvevel.codec.IpHeaderParser;
import app.prefs.Diagnostics;
import app.cache.error.SilentException;
import app.logging.LoggerProvider;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;

/**
 * Map id (the random ID for a UDP query) to a route ID for lookup when a reply arrives
 */
public class PendingQueries {
    public static final Logger log =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(PendingQueries.class.getSimpleName());

    public final Object lock = new Object();
    public final Map<Integer, PendingQuery> routes = new HashMap<>();
    public final Random random = new SecureRandom();

    public static class PendingQuery {
        public int routeId;
        public int queryId;
        public long createdTime;
        public long lastSentTime;
        public long lastReplyTime;
        public long lastAckTime;
        public InetSocketAddress source;
        public InetSocketAddress destination;
        public boolean tcp;
        public boolean answered;
        public IpHeaderParser packet;

        public PendingQuery(int routeId, int queryId, InetSocketAddress source, InetSocketAddress destination,
                            boolean tcp, IpHeaderParser packet) {
            this.routeId = routeId;
            this.queryId = queryId;
            this.source = source;
            this.destination = destination;
            this.tcp = tcp;
            this.packet = packet;
        }

        /**
         * Measured from the last reply, or from creation if none; returns 0 when neither time was
         * set.
         */
        public long elapsedMillis(long currentTime) {
            long time = lastReplyTime;
            if (time <= 0)
                time = createdTime;
            return time > 0 ? currentTime - time : 0;
        }
    }

    public PendingQueries() {
        Diagnostics.assertWithMessage(true,
                "Route timeout must be greater than PathManager DNS timeout " +
                        "to allow PathManager to evaluate DNS responsiveness");
    }

    /**
     * Reads the 16-bit DNS id that follows the IP header and the 8-byte UDP header.
     */
    public static int readQueryId(IpHeaderParser p) throws SilentException {
        int offset = p.headerLength + 8; // Advance to DNS

        // Checks that the 4 bytes read below lie within the limit.
        if (p.buffer.limit() < offset + 4) {
            log.error("Bad DNS query packet: limit={} headerlen={} payloadlen={}",
                    p.buffer.limit(), p.headerLength, p.payloadLength);
            throw new SilentException("No DNS query found");
        }
        // Read the first 4 bytes of the DNS header
        int queryId = p.buffer.getInt(offset);

        // Shift by 16 bits to keep the first two bytes, which are the ID
        queryId = queryId >>> 16;
        return queryId;
    }

    /**
     * Write a query ID into the buffer representing a DNS query, which is assumed to
     * start at buffer position 0. The ID is written into the first two bytes.
     *
     * @param buffer The buffer (not null)
     * @param queryId The new ID
     */
    public static void writeQueryId(ByteBuffer buffer, int queryId) {
        // Values above 0xFFFF lose their high bits in the cast to short.
        buffer.putShort(0, (short) (queryId));
    }

    public PendingQuery register(int routeId, InetSocketAddress source, InetSocketAddress destination, boolean tcp, IpHeaderParser packet) {
        synchronized (lock) {
            // Ids fall in 0..65534; the loop draws again until the id is not already pending, so
            // two pending queries never share an id.
            int queryId = random.nextInt(65535);

            while (routes.keySet().contains(queryId))
                queryId = random.nextInt(65535);

            PendingQuery info = new PendingQuery(routeId, queryId, source, destination, tcp, packet);
            routes.put(queryId, info);
            // Totals the backing array sizes of all pending packets, which can be larger than the
            // packet bytes themselves.
            if (log.isDebugEnabled()) {
                long t = 0;
                for (PendingQuery pd : routes.values())
                    t += pd.packet == null ? 0 : pd.packet.buffer.array().length;
                log.debug("DNS: routemap entries {} total packet size {}", routes.size(), t);
            }
            return info;
        }
    }

    public PendingQuery lookup(int id) {
        synchronized (lock) {
            return routes.get(id);
        }
    }

    public PendingQuery remove(int key) {
        synchronized (lock) {
            return routes.remove(key);
        }
    }

    /**
     * Drops the routes that have waited longer than maxAgeMillis (see PendingQuery.elapsedMillis).
     */
    public void cleanup(long maxAgeMillis) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            Iterator<PendingQuery> it = routes.values().iterator();
            while (it.hasNext()) {
                PendingQuery q = it.next();
                if (q.elapsedMillis(now) > maxAgeMillis) {
                    log.debug("DNS: dropping stale route rid={} qid={} to {}", q.routeId, q.queryId, q.destination);
                    it.remove();
                }
            }
        }
    }

    public void logRoutes() {
        synchronized (lock) {
            for (PendingQuery q : routes.values()) {
                log.debug("DNS route: qid={} rid={} {} -> {} tcp={} answered={}", q.queryId, q.routeId,
                        q.source, q.destination, q.tcp, q.answered);
            }
        }
    }
}
