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

import app.cas.config.CasEndpoints;
import auth.exception.CasException;
import auth.exception.CasRequestException;
import auth.exception.ErrorResponseException;
import auth.exception.KeyUnchangedException;
import auth.exception.CasMessageException;
import auth.exception.ResponseErrorException;
import auth.exception.ServerErrorException;

import java.io.IOException;

/**
 * Interface definition of operations specified by CAS protocol.
 */
public interface CasApi {

   /**
    * Returns true if {@code callName} is supported.
    */
   boolean supportsCall(String callName);
   
   /**
    * Applies the specified configuration session to this client.
    */
   void setConfig(CasEndpoints config);

   /**
    * Sends a CAS report request and returns the CasReportResponse.
    */
   CasReportResponse report(CasReportRequest reportRequest) throws IOException,
      ResponseErrorException, ErrorResponseException, CasException, ServerErrorException,
      CasMessageException, CasRequestException, KeyUnchangedException;

   /**
    * Sends a CAS authorize request and returns the CasAuthorizeResponse.
    */
   CasAuthorizeResponse authorize(RegisteredCustomerRequest authorizeRequest) throws IOException,
      ResponseErrorException, ErrorResponseException, CasException, ServerErrorException,
      CasMessageException, CasRequestException, KeyUnchangedException;

   /**
    * Sends a CAS register request and returns the CasRegisterResponse.
    */
   CasRegisterResponse register(CasRegisterRequest registerRequest) throws IOException,
      ResponseErrorException, ErrorResponseException, CasException, ServerErrorException,
      CasMessageException, CasRequestException, KeyUnchangedException;

   /**
    * Sends a CAS rotate key request and returns the CasRotateKeyResponse.
    */
   CasRotateKeyResponse rotateKey(CasRotateKeyRequest rotateKeyRequest) throws IOException,
      ResponseErrorException, ErrorResponseException, CasException, ServerErrorException,
      CasMessageException, CasRequestException, KeyUnchangedException;

   /**
    * Sends a CAS configure request and returns the CasConfigurationResponse.
    */
   CasConfigurationResponse getConfiguration(RegisteredCustomerRequest configRequest)
      throws IOException, ResponseErrorException, ErrorResponseException, CasException,
      ServerErrorException, CasMessageException, CasRequestException, KeyUnchangedException;
}
