/*
 * Streams a cached HTTP response into the plain buffer of an SslBufferStream. Each getBytesSent
 * pass refills an empty buffer: first with raw header bytes from createStream, then with body
 * chunks from writeChunk at the running body offset. The header phase ends when a pass returns
 * fewer than 8192 bytes, and the body phase ends when writeChunk returns 0. doneCallback runs
 * after both phases finish, lengthCallback runs on every pass, and onRetry updates the cache
 * entry's flags.
 */
package app.cache.forwarding;

import app.prefs.ResultCallback;
import app.bandwidth.BufferOffset;
import app.bandwidth.HandlerContext;
import app.bandwidth.Response2;
import app.logging.LoggerProvider;
import app.net.callbacks.HttpRequest;
import app.util.FormatHelper;

import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * Readable handler from cached bytes.
 */
public class CachedBodyReader implements Exchange.ExchangeStats {
  public static final Logger logger =
          LoggerProvider.INSTANCE.loggerFactory.getLogger(CachedBodyReader.class.getSimpleName());
  public final ResultCallback<Void> doneCallback;
  public final ResultCallback<Long> lengthCallback;
  public HandlerContext cacheEngine;
  public HttpRequest request;
  public Response2 cacheResponse;
  public String cacheHandleHex;
  /**
   * The two flags form phases in order: the body is read only after headersPending turns false.
   */
  public boolean headersPending = true;
  public boolean bodyPending = true;
  public long headerBytesServed;
  public long bodyBytesServed;
  public long totalBytesServed;

  /**
   * Constructor.
   *
   * @param cacheEngine    cache to read from
   * @param request        the request being served
   * @param cacheResponse  the opened cache entry
   * @param doneCallback   called once headers and body are served
   * @param lengthCallback called with the bytes served on each pass
   */
  public CachedBodyReader(
      HandlerContext cacheEngine,
      HttpRequest request,
      Response2 cacheResponse,
      ResultCallback<Void> doneCallback,
      ResultCallback<Long> lengthCallback) {
    this.cacheEngine = cacheEngine;
    this.request = request;
    this.cacheResponse = cacheResponse;
    // The hex form is computed once for log lines and refreshed on each body pass.
    this.cacheHandleHex = Long.toHexString(cacheResponse.expires);
    this.doneCallback = doneCallback;
    this.lengthCallback = lengthCallback;
  }

  @Override
  public void onRetry(int retryAttempts) {
    if (logger.isInfoEnabled()) {
      logger.info(
              FormatHelper.format("Closing cache: ")
                      .append(Long.toHexString(this.cacheResponse.expires))
                      .toString());
    }
    HandlerContext cacheManager = this.cacheEngine;
    Response2 openCacheResponse = this.cacheResponse;

    // Passes the entry handle and size with the flags false, false, true to updateFlags.
    cacheManager.updateFlags(
            openCacheResponse.expires, openCacheResponse.size, false, false, true);
  }

  /**
   * Serves cached headers first, then the cached body, into the plain buffer.
   *
   * @param plainBufferStream socket
   * @return bytes served in this pass
   */
  @Override
  public long getBytesSent(SslBufferStream plainBufferStream) {
    long bodyOffset = 0;

    // 8192 is also the threshold below which the header phase counts as finished.
    plainBufferStream.ensureCapacity(8192);

    // Nothing is refilled while unread bytes remain; such a pass returns 0 and still reports 0 to
    // lengthCallback.
    if (plainBufferStream.remaining() == 0) {
      plainBufferStream.clearBuffers();
      if (this.headersPending) {
        HandlerContext cache = this.cacheEngine;
        long cacheHandle = this.cacheResponse.expires;
        plainBufferStream.assertNoChunks();
        // Let the cache fill from dataEnd up to the buffer's capacity.
        ByteBuffer handle = plainBufferStream.getPlainBuffer();
        // Limit is set to capacity and position to dataEnd, so the cache appends after existing
        // data; the new position then becomes dataEnd.
        handle.limit(handle.capacity());
        handle.position(plainBufferStream.dataEnd);
        BufferOffset result =
                cache.createStream(
                        cacheHandle, "All_raw_CRLF", handle, 0);
        plainBufferStream.assertNoChunks();
        plainBufferStream.dataEnd = plainBufferStream.getPlainBuffer().position();
        bodyOffset += result.offset;
        this.headerBytesServed += result.offset;
        this.totalBytesServed += result.offset;

        if (logger.isDebugEnabled()) {
          FormatHelper.logDebug(
                  FormatHelper.format("Served headers ")
                          .append(this.headerBytesServed)
                          .append(" cacheHandle: "), this.cacheHandleHex, logger);
        }

        // Only a short read ends the header phase; exactly 8192 bytes keeps it open for another
        // createStream pass.
        if (result.offset < 8192) {
          if (logger.isDebugEnabled()) {
            FormatHelper.logDebug(
                    FormatHelper.format("Served headers *complete* cacheHandle: "), this.cacheHandleHex, logger);
          }

          this.headersPending = false;
        }
      } else if (this.bodyPending) {

        HandlerContext cache = this.cacheEngine;

        long cacheHandle = this.cacheResponse.expires;

        // The running body count is the read offset into the cached body, narrowed to int for
        // writeChunk.
        int offset = (int) this.bodyBytesServed;
        plainBufferStream.assertNoChunks();

        // Let the cache fill from dataEnd up to the buffer's capacity.
        ByteBuffer handle = plainBufferStream.getPlainBuffer();
        handle.limit(handle.capacity());
        handle.position(plainBufferStream.dataEnd);

        BufferOffset result = cache.writeChunk(cacheHandle, offset, handle);

        plainBufferStream.assertNoChunks();
        plainBufferStream.dataEnd = plainBufferStream.getPlainBuffer().position();
        bodyOffset += result.offset;
        this.bodyBytesServed += result.offset;
        this.totalBytesServed += result.offset;
        this.cacheHandleHex = Long.toHexString(this.cacheResponse.expires);

        if (logger.isDebugEnabled()) {
          FormatHelper.logDebug(
                  FormatHelper.format("Served body ")
                          .append(this.bodyBytesServed)
                          .append(" cacheHandle: "), this.cacheHandleHex, logger);
        }

        // Only a zero-byte read ends the body phase; reaching size at the check below just logs.
        // So a 10000-byte body takes passes of 8192, 1808 and then 0.
        if (result.offset == 0) {
          FormatHelper.logDebug(FormatHelper.format("No more cached bytes left cacheHandle: "), this.cacheHandleHex, logger);
          this.bodyPending = false;
        }
        if (this.bodyBytesServed >= this.cacheResponse.size) {
          if (logger.isDebugEnabled()) {
            FormatHelper.logDebug(
                    FormatHelper.format("Served body *complete* cacheHandle: "), this.cacheHandleHex, logger);
          }
          if (logger.isDebugEnabled()) {
            FormatHelper.logDebug(
                    FormatHelper.format("Cached object size: ")
                            .append(this.cacheResponse.size)
                            .append(" cacheHandle: "), this.cacheHandleHex, logger);
          }
        }
      }

      plainBufferStream.assertNoChunks();
      // The read position goes back to 0 so the newly filled bytes are read from the start of the
      // buffer.
      plainBufferStream.readPosition = 0;
      plainBufferStream.dataEnd = plainBufferStream.getPlainBuffer().position();
    }

    // Once both phases are over, doneCallback fires on this and every later call, not just once.
    if (!this.headersPending && !this.bodyPending) {
      if (this.doneCallback != null) {
        this.doneCallback.callback(null);
      }
    }

    // bodyOffset includes header bytes when this pass served headers.
    if (this.lengthCallback != null) {
      this.lengthCallback.callback(bodyOffset);
    }

    return bodyOffset;
  }

  @Override
  public long getBytesReceived() {
    // Header and body bytes together.
    return this.totalBytesServed;
  }

  /**
   * Request header and body size in bytes.
   */
  @Override
  public long getElapsedTime() {
    // The result is the header length plus the request body length when a body is present; e.g.
    // 300 and 50 give 350.
    long size = this.request.getHeaders().length();
    if (this.request.getBytes2() != null) {
      size += this.request.getBytes2().length;
    }
    return size;
  }

  @Override
  public boolean isComplete() {
    return false;
  }

  @Override
  public boolean isCached() {
    return true;
  }
}
