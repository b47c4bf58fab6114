/*
 * Periodic pass over a PacketManager's open TCP connections. It drops closed connections that no
 * longer have a client channel and resends unacknowledged data on connections that have been quiet
 * for at least 1000 ms. It reschedules itself every second while any connection is still open.
 */
package app.dns2;

import java.util.ArrayList;

import app.cache.forwarding.SslBufferStream;
import app.prefs.TaskScheduler;
import net.ixvevel.codec.TcpHeaderParser;

import org.slf4j.Logger;

public final class RetransmitTask implements Runnable {
	public final PacketManager handler;

	public RetransmitTask(PacketManager tcpHandler) {
		this.handler = tcpHandler;
	}

	@Override
	public final void run() {
		PacketManager handler = this.handler;
		ArrayList<TcpConnection> tcpHandlerListMember;
		synchronized (handler.openHandlers) {
			// A snapshot is taken under the lock, so the resend loop can run without holding
			// openHandlers.
			tcpHandlerListMember = new ArrayList<>(handler.openHandlers);
		}

		handler.logConnectionStates(tcpHandlerListMember);
		long timeNow = System.currentTimeMillis();
		for (TcpConnection tcpHandler : tcpHandlerListMember) {
			// Closed handlers without a socket no longer need retransmission
			if (tcpHandler.state == TcpHeaderParser.TcpState.CLOSED && tcpHandler.clientChannel == null) {
				synchronized (handler.openHandlers) {
					handler.openHandlers.remove(tcpHandler);
					continue;
				}
			}

			// A resend needs buffered output, an acknowledgement behind seqOut and a quiet second.
			// For example, seqOut=5000, lastAck=4200 and dataEnd=1500 give deltaSeq=800 and
			// len=700; seqOut is then rewound to 4200 and the payload resent from there.
			if (tcpHandler.seqOutBufferEnd != 0L && tcpHandler.lastAck != tcpHandler.seqOut.get() && timeNow - tcpHandler.lastClientActivityMillis >= 1000L) {
				synchronized (tcpHandler.selectorLock) {
					long start = tcpHandler.lastAck;
					int deltaSeq = (int) (tcpHandler.seqOut.get() - tcpHandler.lastAck);
					SslBufferStream proxyBuffer = tcpHandler.writeBuffer;
					proxyBuffer.assertNoChunks();
					int len = proxyBuffer.dataEnd - deltaSeq;
					Logger logger = tcpHandler.logger;
					Object[] args = new Object[8];
					args[0] = tcpHandler;
					args[1] = tcpHandler.seqOut.get();
					args[2] = tcpHandler.lastAck;
					args[3] = start;
					args[4] = len;
					args[5] = deltaSeq;
					proxyBuffer = tcpHandler.writeBuffer;
					proxyBuffer.assertNoChunks();
					args[6] = proxyBuffer.readPosition;
					proxyBuffer = tcpHandler.writeBuffer;
					proxyBuffer.assertNoChunks();
					args[7] = proxyBuffer.dataEnd;
					logger.warn("Retransmitting {} seqOut={}, ack={}, seq={}, start={}, len={} proxyBuffer.dataStart={} proxyBuffer.dataEnd={}", args);
					tcpHandler.seqOut.set(start);
					tcpHandler.sendPayload(start, len, deltaSeq, true, true);
				}
			}
		}

		synchronized (handler.openHandlers) {
			if (handler.openHandlers.size() > 0) {
				PacketManager.LOG.info("More retransmissions: {}", Integer.valueOf(handler.openHandlers.size()));
				// Each pass schedules a new task 1000 ms out and stores it in cleanupTask, which
				// is set to null once no connection remains.
				handler.cleanupTask = TaskScheduler.INSTANCE.scheduleTask(new RetransmitTask(handler), 1000L, 0L);
			} else {
				handler.cleanupTask = null;
			}
		}
	}
}
