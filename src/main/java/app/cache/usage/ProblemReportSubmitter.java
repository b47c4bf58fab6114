/*
 * Drives a problem-report upload and delivers its outcome to a ResultCallback. submit fills in a
 * default ProblemReportCallback, and subclasses implement submitMultipart and route to
 * submitReport. submitReport either encodes the body via buildMultipartBody and hands it to a
 * Transport, or posts directly through postReport with a request from createRequest. The static
 * settings parser and logger are shared by all subclasses and by ProblemReportCallback.
 */
package app.cache.usage;

import app.cache.manager.ProxyControlBase;
import app.console.Transport;
import app.net.callbacks.StreamUtils;
import app.json.JsonParser;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import net.jalvovia.util.HttpHelper;
import app.prefs.Diagnostics;
import app.prefs.ResultCallback;
import app.logging.LoggerProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 1) send a problem report to the server
 * 2) posts the result to the callback
 */
public abstract class ProblemReportSubmitter {
    /**
     * Named after MultipartProblemReport, so log lines from this base class and from
     * ProblemReportCallback appear under that subclass's name.
     */
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(MultipartProblemReport.class.getName());

    public static JsonParser settings;

    /**
     * Copies the whole file into out; the input stream is closed on exit, and out is left open for
     * the caller.
     */
    public static void writeFileTo(OutputStream out, File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)){
            StreamUtils.copy(in, out);
        }
    }

    public ReportResult submit (
            String url,
            Map<String, Object> fields,
            Map<String, String> headers,
            Transport transport,
            ResultCallback<Socket> notify,
            ProxyControlBase sender,
            int timeout,
            boolean userTriggered,
            ResultCallback<Object> callback) {

        // A default callback is built only when none is given, and the assertion requires that
        // reports not triggered by a user come with no notification target.
        if (callback == null) {
            Diagnostics.assertTrue(userTriggered || sender == null);
            callback = new ProblemReportCallback(userTriggered, sender);
        }

        return submitMultipart(url, fields, headers, transport, notify, callback, timeout, userTriggered);

    }
    public abstract ReportResult submitMultipart(String url, Map<String, Object> fields, Map<String, String> headers, Transport transport, ResultCallback<Socket> notify, ResultCallback<Object> callback, int timeout, boolean userTriggered);

    /**
     * Returns the transport's result when a transport is given, otherwise postReport's. Parse, I/O
     * and runtime errors are passed to callback and reported as FAILURE, so callers see failures
     * through both channels.
     */
    public ReportResult submitReport(
            String urlString,
            Map<String, Object> fields,
            Map<String, String> headers,
            Transport transport,
            ResultCallback<Socket> connected,
            ResultCallback<Object> callback,
            int timeout,
            boolean userTriggered,
            String boundary) {
        try {
            URL url = new URL(urlString);

            if (transport != null) {
                ByteArrayOutputStream out = buildMultipartBody(fields, boundary);
                int size = out.size();
                byte[] data = out.toByteArray();
                // Content-Length is the byte size of the encoded body, which is only known after
                // the whole body has been built in memory.
                headers.put(Headers.HeaderName.CONTENT_LENGTH.headerName, String.valueOf(size));

                logger.warn("Background PR upload to {}", url);

                // Labels the upload CCPA when fields has an isCCPA key, whatever its value, and
                // otherwise PR_USER or PR depending on whether a user triggered it.
                String name = fields.containsKey("isCCPA") ? "CCPA" :
                        userTriggered ? "PR_USER" : "PR";
                return transport.send(url, headers, data, System.currentTimeMillis(), name,  callback);

            }
            else
                return postReport(url, fields, headers, connected, callback, timeout);

        } catch (IOException | ParseException err) {
            logger.error("PR submit failed: {}", err.getMessage());
            callback.callback(err);
        } catch (RuntimeException err) {
            logger.error("PR submit failed unexpectedly", err);
            callback.callback(err);
        }
        return ReportResult.FAILURE;

    }

    public final ReportResult postReport(URL url, Map<String, Object> fields, Map<String, String> headers, ResultCallback<Socket> connected,
                                    ResultCallback<Object> callback, int timeout) throws IOException, ParseException
    {
        HttpURLConnection cnx = HttpHelper.openConnection(url, "POST", timeout, connected);
        HttpRequest request = createRequest(url, fields);
        Headers hs = request.headers;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            hs.addRawHeader(header.getKey(), header.getValue());
        }
        HttpResponse call = HttpHelper.makeRequest(cnx, request, null);

        // SUCCESS only for status 200; the callback receives the response either way, so it can
        // check the status itself.
        ReportResult result = (call.statusLine.statusCode == 200) ? ReportResult.SUCCESS : ReportResult.FAILURE;
        callback.callback(call);
        return result;
    }

    public abstract ByteArrayOutputStream buildMultipartBody(Map<String, Object> fields, String boundary) throws IOException;
    public abstract HttpRequest createRequest(URL url, final Map<String, Object> fields) throws IOException ;
}
