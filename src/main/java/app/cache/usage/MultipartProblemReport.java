/*
 * Encodes problem-report fields as a multipart/form-data body and wraps them in an HTTP POST
 * request, plugging into the ProblemReportSubmitter flow. submitMultipart picks a boundary, puts
 * it in the Content-Type header and hands off to submitReport. submitReport then calls
 * buildMultipartBody on the transport path or createRequest on the direct POST path. The
 * constructor stores its parser in the static settings field shared with ProblemReportCallback, so
 * the most recently built instance's parser is the one used for reading error titles.
 */
package app.cache.usage;

import app.console.Transport;
import app.json.JsonParser;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpMessage;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.MultipartBody;
import app.prefs.Diagnostics;
import app.prefs.ResultCallback;

import app.util.FormatHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

/** Create a simple Problem report, using multipart encoding. */
public class MultipartProblemReport extends ProblemReportSubmitter {
    private static final String LITERAL_VALUE_OUTER_BOUNDARY = "--";

    public MultipartProblemReport(JsonParser jsonParser) {
        settings = jsonParser;
    }


    /**
     * Writes one part per map entry, in map iteration order. String values become text parts, File
     * values become binary parts whose filename is the key plus ".zip", and null values or other
     * types are logged and left out. For boundary B and entry os=win the part is --B, the three
     * header lines, a blank line, win and CRLF, and the body ends with --B--.
     */
    @Override public ByteArrayOutputStream buildMultipartBody(Map<String, Object> fields, String boundary)
        throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        OutputStreamWriter out = new OutputStreamWriter(body, "UTF-8");

        for (Map.Entry<String, Object> sp : fields.entrySet()) {
            String name = sp.getKey();
            Object data = sp.getValue();
            if (data instanceof String) {
                String item = (String) data;
                out.write(LITERAL_VALUE_OUTER_BOUNDARY + boundary + "\r\n");
                out.write("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
                out.write("Content-Type: text/plain; charset=utf-8\r\n");
                out.write("Content-Transfer-Encoding: 8bit\r\n");
                out.write("\r\n");
                out.write(item);
                out.write("\r\n");
                out.flush();
            } else if (data instanceof File) {
                File f = (File) data;
                out.write(LITERAL_VALUE_OUTER_BOUNDARY + boundary + "\r\n");
                out.write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + ".zip\"\r\n");
                out.write("Content-Type: application/octet-stream\r\n");
                out.write("Content-Transfer-Encoding: 8bit\r\n");
                out.write("\r\n");
                // The file bytes go straight into body, bypassing the writer, so the writer's
                // buffered header text must be flushed first or it would land after the file
                // content.
                out.flush();
                writeFileTo(body, f);
                out.write("\r\n");
                out.flush();
            } else if (data == null)
                FormatHelper.logConcat("No value for key. key=", name, logger);
            else
                logger.warn(FormatHelper.newBuilder3("Unexpected type. key=", name, ", type=").append(data.getClass()).toString());
        }
        out.write("--" + boundary + "--\r\n");
        out.flush();
        out.close();
        return body;
    }

    @Override public HttpRequest createRequest(URL url, final Map<String, Object> fields)
        throws IOException
    {
        logger.warn(FormatHelper.newBuilder("Generating problem report to ").append(url.toString()).toString());

        try {
            // The boundary is a fixed prefix plus the hash of the current time, computed
            // separately from the one submitMultipart puts in the caller's headers.
            String boundary = "VendorFileUploadRandStr" + (new Date()).hashCode();

            HttpRequest request = new HttpRequest("POST", url.toString());

            MultipartBody body = new MultipartBody(fields, boundary);

            long length = body.length;

            // The multipart parts stand in for a body, so the request must not already carry one;
            // Content-Length below is taken from the parts' computed length.
            Diagnostics.assertTrue(request.body == null);
            request.parts = body;

            StringBuilder s = new StringBuilder();
            s.append("Content-Type: multipart/form-data; boundary=").append(boundary).append("\r\n");
            s.append("Content-Length: ").append(length).append("\r\n");

            request.parseHeaders(s.toString(), HttpMessage.ASCII_CHARSET);
            return request;

        } catch (ParseException e) {
            logger.error(FormatHelper.newBuilder("Bad URL: ").append(e.getMessage()).toString());

            throw new IllegalStateException(e);
        }
    }


    @Override
    public ReportResult submitMultipart(String url, Map<String, Object> fields, Map<String, String> headers, Transport transport, ResultCallback<Socket> notify, ResultCallback<Object> callback, int timeout, boolean userTriggered) {
        String boundary = FormatHelper.newBuilder("VendorFileUploadRandStr").append((new Date()).hashCode()).toString();
        String contentType = FormatHelper.concat3("multipart/form-data; boundary=\"",boundary,"\"");
        headers.put(Headers.HeaderName.CONTENT_TYPE.headerName,contentType);
        return submitReport(url, fields, headers,transport,notify,callback,timeout,userTriggered, boundary);

    }
}
