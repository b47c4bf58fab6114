package app.cache2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The text of a file, read once when created.
 */
public class FileText {
    public final String text;

    public FileText(File file) throws IOException {
        this.text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Override
    public String toString() {
        return text;
    }
}
