/*
 * Holds the package name, settings, client info and connection shared by every client it makes.
 * createClient builds a new MessageParamBuilder for each client, and the package name serves as
 * both the builder's package name and the client's productId.
 */
package agent.license.message;

import app.cache.usage.SettingsReader;
import app.console.MmcClient;
import app.prefs.PreferencesApi;

public class LicenseMessageFactory {

    public final String packageName;
    public final PreferencesApi settings;
    public final SettingsReader clientInfo;
    public final MmcClient connection;

    public LicenseMessageFactory(String packageName, SettingsReader clientInfo, PreferencesApi settings, MmcClient conn) {
        this.packageName = packageName;
        this.settings = settings;
        this.clientInfo = clientInfo;
        this.connection = conn;
    }

    public LicenseMessageClient createClient(boolean wait) {
        MessageParamBuilder paramBuilder = new MessageParamBuilder(packageName, clientInfo, settings);
        return new LicenseMessageClient(packageName, paramBuilder, settings, wait, connection);
    }

}
