package app.cache.usage;

import app.console.Transport;
import app.json.JsonParser;
import app.net.callbacks.HttpMessage;
import app.net.callbacks.HttpRequest;
import app.prefs.ResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.util.Map;

/**
 * Problem report whose metadata travels in headers: the body is the report's zip alone (the
 * "errorzip" field), sent as application/zip.
 */
public class MultipartReportUploader extends ProblemReportSubmitter {
    public static final String ZIP_FIELD = "errorzip";

    public MultipartReportUploader(JsonParser jsonParser) {
        settings = jsonParser;
    }

    @Override
    public ByteArrayOutputStream buildMultipartBody(Map<String, Object> fields, String boundary) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Object data = fields.get(ZIP_FIELD);
        if (data instanceof File) {
            writeFileTo(body, (File) data);
        } else if (data != null) {
            body.write(String.valueOf(data).getBytes("UTF-8"));
        }
        return body;
    }

    @Override
    public HttpRequest createRequest(URL url, Map<String, Object> fields) throws IOException {
        try {
            HttpRequest request = new HttpRequest("POST", url.toString());
            byte[] body = buildMultipartBody(fields, null).toByteArray();
            request.parseHeaders("Content-Length: " + body.length + "\r\n", HttpMessage.ASCII_CHARSET);
            request.setBodyBytes(body);
            return request;
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public ReportResult submitMultipart(String url, Map<String, Object> fields, Map<String, String> headers,
            Transport transport, ResultCallback<Socket> notify, ResultCallback<Object> callback, int timeout,
            boolean userTriggered) {
        return submitReport(url, fields, headers, transport, notify, callback, timeout, userTriggered, null);
    }
}
