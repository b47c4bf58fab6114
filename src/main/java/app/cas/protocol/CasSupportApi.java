package app.cas.protocol;

import app.cas.config.CasEndpoints;

/**
 * Operations specified by CAS protocol.
 */
public interface CasSupportApi {

   /**
    * Returns true if {@code callName} is supported.
    */
   boolean supportsCall(String callName);
   
   /**
    * Applies the specified configuration session to this client.
    */
   void setConfig(CasEndpoints config);
}
