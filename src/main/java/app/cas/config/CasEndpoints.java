package app.cas.config;

import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.WebApiConfig;

import app.sps.auth.SpsAuthApi;
import app.prefs.TextUtils2;
import app.cache.error.WrappedException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Defines the CAS connectivity related session data used by CAS client to formulate HTTP/HTTPS
 * request. This data comes from {@link WebApiConfig} and {@link SpsAuthApi}.
 *
 * Currently, the session is same for all the CAS calls.
 */
public class CasEndpoints {

   /** The list of supported HMAC algorithms. */
   public static String[] SUPPORTED_HMAC_ALGORITHMS = new String[]{"hmac_sha_256"};

   /** The CAS service URL connectivity information. */
   public static class Endpoint {
      /**
       * Host comes from the registration info or the web API config; every other field comes from
       * that call's endpoint config.
       */
      public String method;
      public String protocol;
      public int port;
      public String host;
      public String path;

      /**
       * Creates an instance for the specified parameters.
       */
      public Endpoint(String method, String protocol, int port, String host, String path) {
         this.method = method;
         this.protocol = protocol;
         this.port = port;
         this.host = host;
         this.path = path;
      }
   }

   /**
    * Timeout in milliseconds in communicating with cas service.
    */
   public int timeoutMillis;

   /**
    * The fingerprints/hashes of the trusted certificates.
    */
   public Set<String> fingerprints;

   /**
    * The CAS service endpoints.
    */
   public Endpoint registerEndpoint;
   public Endpoint authorizeEndpoint;
   public Endpoint configureEndpoint;
   public Endpoint rotateKeyEndpoint;
   public Endpoint reportEndpoint;

   /**
    * The hostnames of all configured CAS service endpoints.
    */
   public final Set<String> hostnames = new HashSet<String>();

   /**
    * The CAS calls supported by the configured host.
    */
   public final Set<String> calls = new HashSet<String>();

   /**
    * Initialized the object using the provided {@link SpsAuthApi} and {@link WebApiConfig}.
    *
    * The hostname from {@link SpsAuthApi#loadRegistrationInfo()} has priority over the one in
    * {@link WebApiConfig#getHostname()}.
    */
   public CasEndpoints(SpsAuthApi authRegistrationInfo, WebApiConfig config) {
      // Default
      String hostname = config.getHostname();

      // Fingerprints of the trusted CA certificates, if configured.
      if (config.getFingerprintsCA() != null && config.getFingerprintsCA().length > 0) {
         // Stays null when no CA fingerprints are configured or the array is empty, so readers
         // must handle null.
         fingerprints = new HashSet<>(Arrays.asList(config.getFingerprintsCA()));
      }

      // Hostname from the registration info wins when it is present; a WrappedException while
      // loading keeps the config hostname.
      try {
         hostname = authRegistrationInfo.loadRegistrationInfo().apiDomain;
      } catch (WrappedException e) {
         // Ignore
      }

      // An empty or null registration hostname falls back to the config hostname, so every
      // endpoint shares a single host.
      if (TextUtils2.isEmptyString(hostname)) {
         // not present in the registration info or in error
         hostname = config.getHostname();
      }

      // update the values with endpoints configured
      for (String callName : config.getCalls().keySet()) {
         // Every configured call name counts as supported, including OFFNETTEST and names with no
         // endpoint field.
         calls.add(callName);
         WebApiConfig.WebApiEndpointConfig c = config.getCall(callName);

         // OFFNETTEST records only its method; it builds no Endpoint and adds no hostname.
         if (AuthProviderConfig.Calls.OFFNETTEST.toString().equals(callName)) {
            this.offNetTestMethod = c.getMethod();
         } else {
            Endpoint endpoint =
               new Endpoint(c.getMethod(), c.getProtocol(), c.getPort(), hostname, c.getPath());

            if (AuthProviderConfig.Calls.REGISTER.toString().equals(callName)) {
               this.registerEndpoint = endpoint;
            } else if (AuthProviderConfig.Calls.AUTHORIZE.toString().equals(callName)) {
               this.authorizeEndpoint = endpoint;
            } else if (AuthProviderConfig.Calls.CONFIGURE.toString().equals(callName)) {
               this.configureEndpoint = endpoint;
            } else if (AuthProviderConfig.Calls.ROTATEKEY.toString().equals(callName)) {
               this.rotateKeyEndpoint = endpoint;
            } else if (AuthProviderConfig.Calls.REPORT.toString().equals(callName)) {
               this.reportEndpoint = endpoint;
            } else if (AuthProviderConfig.Calls.PROBLEMREPORT.toString().equals(callName)) {
               // No endpoint field is kept for problem reports.
            }
            // Since all endpoints use the same host, this set holds at most one entry, and it can
            // be null when neither source gives a hostname.
            hostnames.add(endpoint.host);
         }
      }

      // Set last, from config alone; none of the calls above alter it.
      this.timeoutMillis = config.getTimeoutMillis();
   }

   /**
    * Stays null when OFFNETTEST is not among the configured calls.
    */
   public String offNetTestMethod;

}
