package app.bandwidth;

import account.store.Account2;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * Receives callbacks across the life of a proxied request, from request through progress to
 * finish.
 */
public interface TrafficListener {
  public void onRequest(Account2 account, boolean evictable, boolean idleEnabled, long startTime, String method, String url, String referer, String userName, HttpRequest request, ConnectionType connectionType);

  public void onResponse(HandlerContext con, long handle, long serverTime, boolean closedCleanly, boolean capturedResponse, boolean evictable);

  public void onError(long id, String siteName, HttpResponse response);

  public void onRecord(long handle, String method, String body, String error, String url, HttpRequest request, ConnectionType connectionType);

  public void onStart(long id, HttpResponse response);

  public void onFinish(long id, boolean forceReload);

  public void onProgress(long id, int length, int socketBufferSize, long bufferSize);
}
