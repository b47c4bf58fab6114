/*
 * Builds ProductManager instances that share one set of dependencies, each bound to its own
 * security category. The supported billing methods are read once from the global configuration and
 * turned into enum constants when the factory is constructed. Each later call to
 * createProductManager adds a new message client and passes everything else through unchanged.
 */
package agent.license;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.MoboConfigInstance;

import app.prefs.PrefDefaults;
import app.prefs.PreferencesApi;
import app.prefs.SecurityMode;
import app.billing.fetch.LicenseOperations;
import app.cache.usage.SettingsReader;
import app.logging.LoggerProvider;
import agent.license.message.LicenseMessageFactory;
import f.g.q.j.database.DaoProvider;
import f.g.q.client.ClientInfo;

import org.slf4j.Logger;

public class ProductManagerFactory {

    final private static Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(ProductManagerFactory.class.getSimpleName());

	public final LicenseOperations	billingProviderFactory;
	private LicenseMessageFactory mmcCommFactory;
	private final ClientInfo sessionInfo;
	private final ProductBillingMethod[] billingMethods;
    private final PreferencesApi preferences;
    private final DaoProvider productDataSource;
    private final SettingsReader environment;
    private final PrefDefaults defaultsProvider;

    public ProductManagerFactory(String billingProviderFactoryClass, ClientInfo sessionInfoIn, LicenseOperations
            serviceProviderFactoryIn, DaoProvider productDataSourceIn, PreferencesApi preferences, SettingsReader
                                         environment,
                                 LicenseMessageFactory mmFactIn, PrefDefaults defaultsProvider) {

        this.billingProviderFactory = serviceProviderFactoryIn;
        this.sessionInfo            = sessionInfoIn;
        this.preferences = preferences;
        this.productDataSource = productDataSourceIn;
        this.environment = environment;
        this.mmcCommFactory         = mmFactIn;
        this.defaultsProvider = defaultsProvider;

        // The array keeps the iteration order of the configured map's values, and ProductManager
        // treats the first entry as its default billing method.
        String[] methodNames = MoboConfigInstance.get().getGlobal().getSupportedBillingMethods()
                .values().toArray(new String[0]);
        this.billingMethods = new ProductBillingMethod[methodNames.length];
        for( int i = 0; i < methodNames.length; i++ ) {
            // valueOf needs the exact constant name; an unknown name throws
            // IllegalArgumentException, so the factory cannot be constructed.
            this.billingMethods[i] = ProductBillingMethod.valueOf(methodNames[i]);
        }

    }

    /**
     * Every manager made here shares the same billingMethods array and data-source provider, but
     * gets its own message client and, in its constructor, its own single-thread executor.
     */
    public ProductManager createProductManager(SecurityMode category, boolean waitForGuid) {
        LOG.warn("creating new ProductManager");
        return new ProductManager(billingProviderFactory, sessionInfo, productDataSource, mmcCommFactory.createClient(waitForGuid),
                                  category, billingMethods, preferences, environment, defaultsProvider);
    }
}
