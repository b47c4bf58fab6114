/*
 * Declares a sender that posts request bytes with headers to a URL and returns a report result.
 */
package app.console;

import app.cache.usage.ReportResult;
import app.prefs.ResultCallback;

import java.net.URL;
import java.util.Map;

public interface Transport {

    public void setServer(String server);

    public ReportResult send(URL url, Map<String, String> headers, byte[] request,
                             long timeout, String requestType, ResultCallback<Object> callback);

}
