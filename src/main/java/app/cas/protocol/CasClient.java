/*
 * Implements the CAS protocol operations on top of the inherited client. Each typed method passes
 * its request and the expected response class to the inherited send and casts the result back.
 * setConfig stores a CasEndpoints object in the inherited session field, which supportsCall reads,
 * so supportsCall reports false until a session has been applied.
 */
package app.cas.protocol;

import com.melvinor.akamai.protocol.CasAuthorizeResponse;
import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.CasRegisterRequest;
import com.melvinor.akamai.protocol.CasRegisterResponse;
import com.melvinor.akamai.protocol.CasReportRequest;
import com.melvinor.akamai.protocol.CasReportResponse;
import com.melvinor.akamai.protocol.CasRotateKeyRequest;
import com.melvinor.akamai.protocol.CasRotateKeyResponse;
import com.melvinor.akamai.protocol.impl.RegisteredCustomerRequest;
import com.melvinor.akamai.protocol.wirerepresentation.BuilderAPI;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;
import com.melvinor.akamai.protocol.wirerepresentation.Validator;

import app.cas.config.CasEndpoints;
import auth.exception.CasException;
import auth.exception.CasRequestException;
import auth.exception.ErrorResponseException;
import auth.exception.KeyUnchangedException;
import auth.exception.CasMessageException;
import auth.exception.ResponseErrorException;
import auth.exception.ServerErrorException;
import app.net.callbacks.Connector;
import app.net.callbacks.HostVerifier;

import java.io.IOException;

/**
 * Concrete implementation of CAS protocol client.
 */
public class CasClient extends auth.client.CasClient implements CasApi {

   /**
    * All five collaborators go straight to the parent constructor; this class keeps no fields of
    * its own.
    */
   public CasClient(BuilderAPI builderApi, ParserAPI parserApi, Validator validator,
                    HostVerifier verifier, Connector connector) {
      super(builderApi, parserApi, validator, verifier, connector);
   }

   @Override
   public boolean supportsCall(String callName) {
      // Call names are the keys of the WebApiConfig call map that CasEndpoints copied, so names
      // with no Endpoint field, such as the off-net test or problem report, still count as
      // supported. With no session set, the answer is false rather than an exception.
      return session != null && session.calls.contains(callName);
   }

   @Override
   public void setConfig(CasEndpoints config) {
      // Replaces the whole shared session object at once rather than merging into it; passing null
      // makes supportsCall return false again.
      this.session = config;
   }

   @Override
   public CasReportResponse report(CasReportRequest reportRequest)
      throws IOException, ResponseErrorException, ErrorResponseException, CasException,
      ServerErrorException, CasMessageException, CasRequestException, KeyUnchangedException {

      // The class argument tells send which response type to produce; the cast matches it, and the
      // other operations below follow the same pattern.
      return (CasReportResponse) send(reportRequest, CasReportResponse.class);
   }

   @Override
   public CasAuthorizeResponse authorize(RegisteredCustomerRequest authorizeRequest)
      throws IOException, ResponseErrorException, ErrorResponseException, CasException,
      ServerErrorException, CasMessageException, CasRequestException, KeyUnchangedException {

      return (CasAuthorizeResponse) send(authorizeRequest, CasAuthorizeResponse.class);
   }

   @Override
   public CasRegisterResponse register(CasRegisterRequest registerRequest)
      throws IOException, ResponseErrorException, ErrorResponseException, CasException,
      ServerErrorException, CasMessageException, CasRequestException, KeyUnchangedException {

      return (CasRegisterResponse) send(registerRequest, CasRegisterResponse.class);
   }

   @Override
   public CasRotateKeyResponse rotateKey(CasRotateKeyRequest rotateKeyRequest)
      throws IOException, ResponseErrorException, ErrorResponseException, CasException,
      ServerErrorException, CasMessageException, CasRequestException, KeyUnchangedException {

      return (CasRotateKeyResponse) send(rotateKeyRequest, CasRotateKeyResponse.class);
   }

   @Override
   public CasConfigurationResponse getConfiguration(RegisteredCustomerRequest configRequest)
      throws IOException, ResponseErrorException, ErrorResponseException, CasException,
      ServerErrorException, CasMessageException, CasRequestException, KeyUnchangedException {

      return (CasConfigurationResponse) send(configRequest, CasConfigurationResponse.class);
   }
}
