/*
 * Extractor for blacklist downloads that need no decompression: bytes are copied unchanged and the
 * copied count returned. Both streams are closed in finally, ignoring close errors so they never
 * replace the copy's result or exception.
 */
package app.blacklist;

import app.cache.reader.StreamExtractor;
import app.net.callbacks.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simply copies bytes as "decompression", then closes both streams
 */
public class PlainStreamCopier implements StreamExtractor {
    @Override
    public long extract(InputStream in, OutputStream out) throws IOException {
        try {
            return StreamUtils.copy(in, out);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
