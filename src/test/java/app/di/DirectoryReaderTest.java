package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cache.reader.DirectoryLister;
import app.prefs.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The app's directory reader (AndroidDirectoryReader over the native helper library, opened by
 * DefaultDirectoryReaderFactory) as the listing and cleaning code uses it. Needs the native
 * stand-in on java.library.path (stubs/native).
 */
public class DirectoryReaderTest {

    @Test
    public void listsAndDeletesThroughTheDirectoryReader() throws Exception {
        File dir = Files.createTempDirectory("engine-dir").toFile();
        // Two .dat files sit at the top and a third sits inside sub.
        new File(dir, "a.dat").createNewFile();
        new File(dir, "b.dat").createNewFile();
        File sub = new File(dir, "sub");
        sub.mkdir();
        new File(sub, "c.dat").createNewFile();

        List<String> names = new ArrayList<>();
        for (File f : new DirectoryLister(dir, new DefaultDirectoryReaderFactory()).listNames((d, n) -> n.endsWith(".dat"))) {
            names.add(f.getName());
        }
        // The listing order is not relied on, so the names are sorted first.
        Collections.sort(names);
        // Only the directory's own entries are listed: c.dat in sub is absent, and sub itself does
        // not end in .dat.
        assertEquals(List.of("a.dat", "b.dat"), names);

        // Three files were made, two at the top and one in sub. The directory is gone afterwards.
        assertEquals(3, FileUtils.deleteDirectory(dir.getPath(), true, new DefaultDirectoryReaderFactory()));
        assertFalse(dir.exists());
        // Listing a directory that no longer exists gives an empty list rather than an error.
        assertTrue(new DirectoryLister(dir, new DefaultDirectoryReaderFactory()).listNames((d, n) -> true).isEmpty());
    }
}
