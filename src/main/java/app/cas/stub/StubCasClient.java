/*
 * Implements CasApi with calls that reach no server and build no responses. Each request method
 * returns null and throws none of the exceptions it declares. Because the class holds no state, it
 * needs no setup order, and a config passed in never changes what later calls return.
 */
package app.cas.stub;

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
import app.cas.protocol.CasApi;
import auth.exception.CasException;
import auth.exception.CasRequestException;
import auth.exception.ErrorResponseException;
import auth.exception.KeyUnchangedException;
import auth.exception.CasMessageException;
import auth.exception.ResponseErrorException;
import auth.exception.ServerErrorException;

import java.io.IOException;

public class StubCasClient implements CasApi {
    /**
     * Rejects every call type, including null, because the argument is never inspected.
     */
    @Override
    public boolean supportsCall(String callType) {
        return false;
    }

    /**
     * The endpoints are not stored, so nothing that follows depends on them.
     */
    @Override
    public void setConfig(CasEndpoints config) {

    }

    /**
     * The request is never read, so a null req is accepted and still yields null.
     */
    @Override
    public CasReportResponse report(CasReportRequest req) throws
            IOException,
            ResponseErrorException,
            ErrorResponseException,
            CasException,
            ServerErrorException,
            CasMessageException,
            CasRequestException,
            KeyUnchangedException {
        return null;
    }

    /**
     * authorize and getConfiguration take the same RegisteredCustomerRequest type, and both yield
     * null for any request.
     */
    @Override
    public CasAuthorizeResponse authorize(RegisteredCustomerRequest req) throws IOException, ResponseErrorException, ErrorResponseException, CasException, ServerErrorException, CasMessageException, CasRequestException, KeyUnchangedException {
        return null;
    }

    /**
     * Registration is not performed, so null is returned instead of a CasRegisterResponse.
     */
    @Override
    public CasRegisterResponse register(CasRegisterRequest req) throws
            IOException,
            ResponseErrorException,
            ErrorResponseException,
            CasException,
            ServerErrorException,
            CasMessageException,
            CasRequestException,
            KeyUnchangedException {
        return null;
    }

    /**
     * No rotation takes place, so KeyUnchangedException is never raised here, and the caller gets
     * null instead of a CasRotateKeyResponse.
     */
    @Override
    public CasRotateKeyResponse rotateKey(CasRotateKeyRequest req) throws
            IOException,
            ResponseErrorException,
            ErrorResponseException,
            CasException,
            ServerErrorException,
            CasMessageException,
            CasRequestException,
            KeyUnchangedException {
        return null;
    }

    @Override
    public CasConfigurationResponse getConfiguration(RegisteredCustomerRequest req) throws IOException, ResponseErrorException, ErrorResponseException, CasException, ServerErrorException, CasMessageException, CasRequestException, KeyUnchangedException {
        return null;
    }
}
