/*
 * Specializes CasClient so that a configuration request for a registered customer goes through the
 * inherited send method and comes back as an EtpConfigurationResponse. The builder, parser,
 * validator, host verifier and connector are passed to CasClient as given, and all exceptions that
 * getConfiguration declares come from that call path.
 */
package app.dns;

import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.etp.EtpConfigurationResponse;
import com.melvinor.akamai.protocol.impl.RegisteredCustomerRequest;
import com.melvinor.akamai.protocol.wirerepresentation.BuilderAPI;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;
import com.melvinor.akamai.protocol.wirerepresentation.Validator;

import app.cas.protocol.CasClient;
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
 *    Etp impl of CasClient
 */
public class EtpConfigLoader extends CasClient {

    public EtpConfigLoader(BuilderAPI builder, ParserAPI parser, Validator validator, HostVerifier settings, Connector transport) {
        super(builder, parser, validator, settings, transport);
    }

    @Override
    public CasConfigurationResponse getConfiguration(RegisteredCustomerRequest request) throws IOException, ResponseErrorException, ErrorResponseException, CasException, ServerErrorException, CasMessageException, CasRequestException, KeyUnchangedException {
        // The cast relies on send returning an instance of the class it is given; the result is
        // then returned under the base return type CasConfigurationResponse.
        return (EtpConfigurationResponse) send(request, EtpConfigurationResponse.class);
    }
}
