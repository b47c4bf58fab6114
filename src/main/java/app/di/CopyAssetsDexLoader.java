package app.di;

import android.content.Context;

import app.logging.LoggerProvider;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;

/**
 * Installs a dex jar shipped among the assets: copies it into the given directory (once) and
 * loads it with a class loader whose parent is the app's. A jar that is not among the assets is
 * skipped: its classes are then part of the app itself.
 */
public final class CopyAssetsDexLoader {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(CopyAssetsDexLoader.class.getSimpleName());

    /** The loader of the last jar installed, or null. */
    public static volatile ClassLoader loader;

    private CopyAssetsDexLoader() {
    }

    public static void installAssetDex(Context context, String assetName, String directory) {
        File dir = new File(directory);
        File jar = new File(dir, assetName);
        try (InputStream in = context.getAssets().open(assetName)) {
            if (!jar.exists()) {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    logger.error("Unable to create {}", dir);
                    return;
                }
                File tmp = new File(dir, assetName + ".tmp");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                if (!tmp.renameTo(jar)) {
                    throw new IOException("Unable to rename " + tmp + " to " + jar);
                }
            }
        } catch (FileNotFoundException e) {
            logger.debug("No {} among the assets, nothing to install", assetName);
            return;
        } catch (IOException e) {
            logger.error("Unable to copy " + assetName, e);
            return;
        }
        File optimized = new File(dir, "dex");
        optimized.mkdirs();
        loader = new DexClassLoader(jar.getAbsolutePath(), optimized.getAbsolutePath(), null, context.getClassLoader());
    }
}
