/*
 * Exposes only the support check and the session setter of the CAS client, with no request
 * operations. It keeps the applied CasEndpoints in the same inherited session field that CasClient
 * uses.
 */
package app.cas.protocol;

import com.melvinor.akamai.protocol.wirerepresentation.BuilderAPI;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;
import com.melvinor.akamai.protocol.wirerepresentation.Validator;

import app.cas.config.CasEndpoints;
import app.net.callbacks.Connector;
import app.net.callbacks.HostVerifier;

/**
 * Implementation of {@link CasSupportApi} using generated Java package {@code
 * com.melvinor.akamai.protocol}.
 */
public class CasSupportChecker extends auth.client.CasClient implements CasSupportApi {

   public CasSupportChecker(BuilderAPI builderApi, ParserAPI parserApi, Validator validator,
                            HostVerifier verifier, Connector connector) {

      super(builderApi, parserApi, validator, verifier, connector);
   }

   @Override
   public boolean supportsCall(String callName) {
      // Reads session without the null check CasClient has, so setConfig must have supplied a
      // session before this is called.
      return session.calls.contains(callName);
   }

   @Override
   public void setConfig(CasEndpoints config) {
      this.session = config;
   }
}
