/*
 * Satisfies ParserAPI by reflection instead of parsing: parseResponse creates an instance of the
 * requested class and returns it without filling any field from the input.
 */
package app.cas.stub;

import com.melvinor.akamai.protocol.impl.Response;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;

import app.prefs.Diagnostics;
import app.util.FormatHelper;
import auth.exception.CasException;

public class ReflectiveResponseParser implements ParserAPI {
    // Ignores the response text and returns a fresh, empty instance of the requested class.
    @Override
    public com.melvinor.akamai.protocol.impl.Response parseResponse(Class<? extends Response> respClass, String xmlResponse) throws CasException {
        Response result;
        // If construction fails, the failure goes to Diagnostics.assertWithMessage with the
        // class's simple name, and null is returned if that call returns.
        try {
            result = respClass.newInstance();
        } catch (Exception e) {
            Diagnostics.assertWithMessage(
                    false,
                    FormatHelper.newStringBuilder("Unable to instantiate ").append(respClass.getSimpleName()).toString());
            result = null;
        }
        return result;
    }
}
