/*
 * Receives exchange headers, progress byte counts and completion, plus connection type.
 */
package app.cache.forwarding;

public interface ResponseListener extends ConnectionTypeProvider {
    void onHeaders(Exchange exchange);
    void onComplete();

    void onProgress(long bytes);

}
