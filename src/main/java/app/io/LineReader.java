package app.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

/**
 * Reads text one line at a time (without the line ending); {@link #hasNext()} looks ahead one line.
 */
public class LineReader {
    private final BufferedReader reader;
    private String next;

    public LineReader(Reader reader) {
        // A reader that is already buffered is used as is. Reading from the passed reader
        // afterwards would skip text held in the buffer.
        this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    /** The next line, or null at the end of the text. */
    public String readLine() throws IOException {
        // A line read ahead by hasNext() is handed out first.
        if (next != null) {
            String line = next;
            next = null;
            return line;
        }
        // At the end this keeps returning null.
        return reader.readLine();
    }

    public boolean hasNext() {
        if (next == null) {
            try {
                // The IOException is rethrown unchecked so that hasNext() can keep its
                // iterator-style signature.
                next = reader.readLine();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return next != null;
    }

    public String nextLine() {
        if (!hasNext()) {
            // At the end this throws, unlike readLine(), which returns null.
            throw new java.util.NoSuchElementException();
        }
        String line = next;
        next = null;
        return line;
    }
}
