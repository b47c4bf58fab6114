package app.billing2;

import android.content.Context;

import agent.license.ProductManagerFactory;
import agent.license.message.LicenseMessageFactory;
import app.agent.db.mapping.DataUsageDatabaseDefinition;
import app.data.store.sql.DataUsageDaoProvider;
import app.di.PrefStoreFactory;
import app.di.component.ProvideSessionFactory;
import app.cache.manager.ProxyStateListener;
import app.prefs.OptimizationLevelValidator;
import app.prefs.PrefDefaults;
import app.prefs.PreferencesApi;
import app.prefs.SharedPreferencesStore;
import app.prefs.paths.AppPaths;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.DatabaseOpenHelper;
import app.agent.db.mapping.StatsSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * What the billing tests start from: the app's bundled config in place, the app's preferences and
 * databases, and the product manager factory built by the component's own factory.
 */
public final class BillingTestSetup {
    public final Context context;
    public final PreferencesApi prefs;
    public final DaoProvider daos;
    /** The component's platform restrictions: whether services must start in the foreground. */
    public final ProxyStateListener restrictions = new ProxyStateListener() {
        boolean enabled;

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    };

    public BillingTestSetup(Context context, File dir) throws IOException {
        this(context, dir, "");
    }

    /** extraGlobal: YAML lines added to the config's global section. */
    public BillingTestSetup(Context context, File dir, String extraGlobal) throws IOException {
        this.context = context;
        AppPaths.BIN_DIR.setPath(dir.getPath());
        AppPaths.BIN_DIR.setDirectoryPath(dir.getPath() + File.separator);
        MoboConfigInstance.reset();
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        try (InputStream in = context.getAssets().open("mobo_config.yml")) {
            String yaml = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("global:\n", "global:\n" + extraGlobal);
            Files.write(new File(dir, MoboConfigInstance.getName()).toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        }
        PrefDefaults defaults = new PrefDefaults();
        prefs = new SharedPreferencesStore(new PrefStoreFactory(context).getPrefStore("billing_test"),
                defaults, new OptimizationLevelValidator(defaults));
        daos = new DataUsageDaoProvider(System::currentTimeMillis,
                new DatabaseOpenHelper(context, new DataUsageDatabaseDefinition(), null), new StatsSettings(prefs), prefs);
    }

    /** The factory as VpnComponentImpl provides it (VpnModule's ProvideSessionFactory). */
    public ProductManagerFactory productManagerFactory() {
        LicenseMessageFactory messages = new LicenseMessageFactory(context.getPackageName(), null, prefs, null);
        return (ProductManagerFactory) new ProvideSessionFactory(null, () -> context, () -> null, () -> daos,
                () -> prefs, () -> null, () -> restrictions, () -> messages, PrefDefaults::new).get();
    }
}
