/*
 * Builds a multipart form body from a map of field names to values. Each String or File value
 * becomes a Part holding its header text, a content stream and its length. Any other value is only
 * logged. The body length is the closing delimiter plus the sum of all part lengths.
 */
package app.net.callbacks;

import app.logging.LoggerProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;

public class MultipartBody {

    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(MultipartBody.class.getName());

    public final ArrayList<Part> parts = new ArrayList<>();
    public final String boundary;
    public final long length;

    public MultipartBody(Map<String, Object> form, String boundary) throws IOException {
        // Holds the closing delimiter rather than the raw boundary, e.g. "xyz" becomes
        // "--xyz--\r\n", 9 characters counted into the length.
        this.boundary = "--" + boundary + "--\r\n";
        for (Map.Entry<String, Object> entry : form.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                parts.add(new MultipartBody.Part(boundary, key, (String) value));
            } else if (value instanceof File) {
                parts.add(new MultipartBody.Part(boundary, key, (File) value));
            } else {
                // Null values and unsupported types produce no part and add nothing to the length.
                if (value == null) {
                    LOGGER.warn("No value for key. key={}", key);
                } else {
                    LOGGER.warn("Unexpected type. key={}, type={}", key, value.getClass());
                }
            }
        }
        // Example: with boundary "xyz" and parts of 100 and 50, the length is 9 + 100 + 50 = 159.
        long length = this.boundary.length();
        for (Part part : this.parts) {
            length += part.length;
        }
        this.length = length;
    }

    /**
     * Inner class, so each part needs an enclosing body instance. Its length is the header
     * characters plus the content bytes plus 2 for the CRLF after the content.
     */
    public class Part {
        public final String header;
        public final InputStream content;
        public final long length;

        public Part(String boundary, String key, String value) throws IOException {
            header = new StringBuilder()
                    .append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n")
                    .append("Content-Type: text/plain; charset=utf-8\r\n")
                    .append("Content-Transfer-Encoding: 8bit\r\n")
                    .append("\r\n")
                    .toString();
            content = new ByteArrayInputStream(value.getBytes("UTF-8"));
            // Counts the UTF-8 bytes of the value, matching the bytes sent. The +2 covers the CRLF
            // after the content.
            length = header.length() + value.getBytes("UTF-8").length + 2;
        }

        public Part(String boundary, String key, File file) throws IOException {
            // The filename is the field name plus ".zip", whatever the file is actually called.
            header = new StringBuilder()
                            .append("--").append(boundary).append("\r\n")
                            .append("Content-Disposition: form-data; name=\"").append(key).append("\"")
                            .append("; filename=\"")
                            .append(key)
                            .append(".zip\"\r\n").toString()+
            "Content-Type: application/octet-stream\r\n"+
            "Content-Transfer-Encoding: 8bit\r\n"+
            "\r\n";
            // The stream opens at construction, so a missing file throws here, and each file part
            // keeps an open stream.
            content = new FileInputStream(file);
            length = header.length() + file.length() + 2;
        }
    }
}
