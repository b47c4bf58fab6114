/*
 * Holds mutable per-connection flags, a connection type, a byte count and a thread-safe retry
 * counter. Callers read and change the public fields directly, and resetRetries returns the
 * counter to zero.
 */
package app.di.component;

import com.velledex.agent.messaging.model.ConnectionType;

import app.logging.LoggerProvider;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Per-connection state with a retry counter.
 */
public class ConnectionState {
  public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(ConnectionState.class.getSimpleName());

  public boolean permissionGranted = false;

  public boolean pending = false;

  public ConnectionType connectionType;

  public long byteCount;

  /**
   * Final, so every caller shares one counter object; AtomicInteger lets threads increment it
   * without locking.
   */
  public  final AtomicInteger retryCount = new AtomicInteger(0);

  public ConnectionType getConnectionType() {
    return connectionType;
  }

  public AtomicInteger getRetryCounter() {
    return retryCount;
  }

  public void resetRetries() {
    retryCount.set(0);
  }
}
