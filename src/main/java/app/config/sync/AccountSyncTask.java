package app.config.sync;

import com.velledex.common.config.MoboConfigInstance;

import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.setup.auth.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;

/**
 * The management console's OVERRIDE_ODB task: downloads a partner YAML file and applies it as the
 * app's configuration (MoboConfigInstance.applyYaml keeps the previous file when the new one does
 * not load).
 */
public class AccountSyncTask {
    public static final Logger LOGGER =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(AccountSyncTask.class.getSimpleName());

    /** The agent's settings; a relative path is resolved against their download URL. */
    public PreferencesApi configStore;

    /**
     * Downloads the YAML at the path (an absolute URL, or one relative to the download URL) and
     * applies it. Returns false when the server does not answer 200.
     */
    public boolean downloadYaml(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IOException("no YAML path");
        }
        String base = configStore == null ? null : configStore.getString(PrefKey.DOWNLOAD_URL);
        URL url = base == null || base.isEmpty() ? new URL(path) : new URL(new URL(base + "/"), path);
        HttpURLConnection connection = JsonUtils.openConnection(url, 30000, 30000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LOGGER.warn("YAML download failed: {} answered {}", url, code);
                return false;
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    data.write(buffer, 0, n);
                }
            }
            return MoboConfigInstance.applyYaml(data.toByteArray());
        } finally {
            connection.disconnect();
        }
    }
}
