/*
 * Provides the running client version and helpers for checking and downloading updates. The enum's
 * single instance captures the version when the class initializes, so a version that fails to
 * parse surfaces as IllegalStateException at that point. getLatest asks the server for the newest
 * version through NetworkUtil.fetchString.
 */
package app.cache.usage;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.TextUtils2;
import app.prefs.VersionNumber;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import app.util.FormatHelper;

import java.io.IOException;
import java.text.ParseException;

import org.slf4j.Logger;

public enum SoftwareUpdater {
    INSTANCE;
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(SoftwareUpdater.class.getName());

    public final VersionNumber version = loadCurrentVersion();

    public static VersionNumber loadCurrentVersion() {
        try {
            return new VersionNumber(MoboConfig.getCurrentVersion());
        } catch (ParseException e) {
            throw new IllegalStateException("Unexpected error parsing version", e);
        }
    }

    /**
     * Installer paths sit under Temp/Vendor inside the directory named by the WINDIR environment
     * variable.
     */
    public static final String
            tempDir = System.getenv("WINDIR") + "/Temp/Vendor",
            installerPath = FormatHelper.concat(tempDir, "/vendor-install.exe"),
            msiPath = FormatHelper.concat(tempDir, "/vendor.msi");

    public VersionNumber getLatest(String ownerGuid, PreferencesApi prefs) throws IOException, ParseException, WrappedException {
        logger.info("SoftwareUpdate: getLatest ownerGuid: {}",ownerGuid);
        logger.info("SoftwareUpdate: downloadURL: {}",prefs.getString(PrefKey.DOWNLOAD_URL));
        String url = prefs.getString(PrefKey.DOWNLOAD_URL);
        if (TextUtils2.isEmptyString(url)) {
            throw new WrappedException("no download URL");
        }
        // DOWNLOAD_URL must end with a slash: a base of x/ and owner g1 give x/ver/g1, whose body
        // must parse as a version number.
        url += "ver/" + ownerGuid;
        logger.warn("SoftwareUpdate: getLatest url: {}",url);
        String version = NetworkUtil.fetchString(url);
        return new VersionNumber(version);
    }

    public String buildDownloadUrl(String ownerGuid) throws WrappedException {
        String url = MoboConfigInstance.get().getGlobal().getUpgradeDownloadUrl();

        // Adds a slash only when it is missing, so base and base/ both yield base/g1 for owner g1.
        if (!url.endsWith("/"))
            url += "/";

        return FormatHelper.concat(url, ownerGuid);
    }
}
