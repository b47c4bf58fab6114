package app.cas.protocol;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ProblemReportConfig;

import app.cache.manager.ProblemReportSender;
import app.cache.manager.ProxyControlBase;
import app.json.JsonParser;
import app.net.callbacks.Headers;
import app.cache.usage.MultipartProblemReport;
import app.cache.usage.MultipartReportUploader;
import app.cache.usage.ReportResult;
import app.console.Transport;
import app.prefs.Base64Util;
import app.prefs.Diagnostics;
import app.prefs.HmacSigner;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.Provider2;
import app.prefs.ResultCallback;
import app.prefs.TextUtils2;
import app.logging.LoggerProvider;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

public class ProblemReportSubmitter implements ProblemReportSender {
   public final static Logger LOG =
           LoggerProvider.INSTANCE.loggerFactory.getLogger(ProblemReportSender.class.getName());

   /**
    * Path to SPS REST method, without any query parameters.
    */
   public final String requestPath;

   /** Factory used to obtain access to the cryptographic primitive used to sign request URL. */
   public final Provider2.Factory2 signerFactory;

   /** Passed to the uploader that performs the actual request. */
   public final ProxyControlBase httpConnector;
   public final JsonParser transport;

   public ProblemReportSubmitter(String requestPath,
                                 Provider2.Factory2 signerFactory,
                                 ProxyControlBase httpConnector,
                                 JsonParser transport) {
      this.requestPath = requestPath;
      this.signerFactory = signerFactory;
      this.httpConnector = httpConnector;
      this.transport = transport;
   }

   /**
    *  Submits the specified log data to the endpoint specified by log reporting configuration.
    *
    * @see ProblemReportSender#send(java.util.Map, String, String, String, PreferencesApi,
    *      Transport, ResultCallback, boolean, ResultCallback)
    */
   @Override
   public ReportResult send(Map<String, Object> params,
                            String hash,
                            String name,
                            String desc,
                            PreferencesApi prefs,
                            Transport proxy,
                            ResultCallback<Socket> callback,
                            boolean abandon,
                            ResultCallback<Object> monitor) {
      ReportResult result = ReportResult.FAILURE;

      // Retrieve problem report config from global config.
      ProblemReportConfig config =
              MoboConfigInstance.get().getGlobal().getProblemReportConfig();

      // Check pref config to see if we are activated.
      boolean isActivated = true;
      // Both the host and the key must be non-empty; either one missing fails the report before
      // any URL is built or anything is signed.
      if (TextUtils2.isEmptyString(prefs.getString(PrefKey.SPS_CASDOMAIN))
              || TextUtils2.isEmptyString(prefs.getString(PrefKey.SPS_AUTHNKEY))) {
         LOG.error("PR: Missing SPS hostname or auth key. Requires activation.");
         isActivated = false;
      }
      // If we are not activated return failure.
      if (!isActivated) {
         LOG.error("PR: Cannot submit. Requires activation.");
         return result;
      }

      // Append the request path to the SPS hostname to build the REST request.
      String fullPath = new StringBuilder("https://")
         .append(prefs.getString(PrefKey.SPS_CASDOMAIN))
         .append(requestPath)
         .toString();
      // With a null hash no query string is added, and the signed string below drops the "?" part
      // the same way, so the URL and the signature stay in step.
      if (hash != null) {
         fullPath = fullPath + "?" + hash;
      }

      // Log for debugging info.
      LOG.warn("PR: Sending to {}, params={}", fullPath, params);

      // Add headers for SPS authentication.
      StringBuilder authBld = new StringBuilder("aid=1;ts=" + System.currentTimeMillis())
         .append(";")
         .append("cid=")
         .append(prefs.getString(PrefKey.SPS_CUSTOMERID))
         .append(";")
         .append("did=")
         .append(prefs.getString(PrefKey.SPS_DEVICEID))
         .append(";")
         .append("kid=")
         .append(prefs.getString(PrefKey.SPS_AUTHNKEYID));

      // String to sign: request path, query and auth attributes.
      String preSignature = new StringBuilder()
         .append(requestPath)
         .append(hash != null ? "?" + hash : "")
         .append(authBld.toString())
         .toString();

      // The signed text is requestPath, then "?hash" when a hash is given, then the auth string
      // with no separator between them, e.g. "/pr?abcaid=1;ts=...;kid=7".
      String sig;
      Provider2 signer = signerFactory.create();
      String key;
      try {
         // Calculate the key we'll use to sign the request.
         key = prefs.getString(PrefKey.SPS_AUTHNKEY);
         // Returns FAILURE here when no key is stored; an empty key never gets this far, since the
         // activation check above already rejects it.
         if (key == null) {
            LOG.error("PR: Authorization key not available");
            return result;
         }

         byte[] keyVal = Base64Util.decode(key);

         // Calculate the signature.
         hmacAlgorithmFor(prefs.getString(PrefKey.SPS_AUTHNKEYTYPE));
         // The cast assumes the factory always produces an HmacSigner; any other Provider2 fails
         // here with ClassCastException, which the catch below does not handle.
         HmacSigner hmacSigner = (HmacSigner) signer;
         hmacSigner.mac = Mac.getInstance("HmacSHA256");
         hmacSigner.mac.init(new SecretKeySpec(keyVal, "HmacSHA256"));
         // The signature is computed over the UTF-8 bytes and sent as Base64 in the "sig"
         // attribute of the auth header.
         sig = Base64Util.encode(hmacSigner.sign(preSignature.getBytes("UTF-8")));
      } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
         // Every caught failure turns into FAILURE after the diagnostic; no partial request is
         // sent.
         Diagnostics.assertWithMessage(false, "PR: Exception signing request");
         return result;
      }

      // There is a signature included in header, so add it to complete auth spec.
      authBld.append(";sig=" + sig);

      // Create map for headers.
      Map<String, String> headers = new HashMap<>();
      // The complete auth header now holds aid, ts, cid, did, kid and sig, in that order.
      headers.put("X-SPSAPI-AUTH", authBld.toString());

      app.cache.usage.ProblemReportSubmitter make;
      // In header mode "name", "email" and "desc" must be present in params; a missing one throws
      // NullPointerException. Newlines become spaces so that each value stays on one header line.
      if (config.getSendParamsViaHeaders()) {
         // Add name, email and desc as headers.
         headers.put("X-SPSAPI-META-NAME", params.get("name").toString().replaceAll("\n", " "));
         headers.put("X-SPSAPI-META-EMAIL", params.get("email").toString().replaceAll("\n", " "));
         headers.put("X-SPSAPI-META-DESC", params.get("desc").toString().replaceAll("\n", " "));

         // Strip non-data params from POST params. The <name, email, desc> are all sent in headers.
         Object multipartData = params.get("errorzip");
         // Only "errorzip" goes into the body, so the metadata is not sent twice.
         Map<String, Object> multipartParams = new HashMap<>();
         multipartParams.put("errorzip", multipartData);

         // Set content-type header.
         headers.put(Headers.HeaderName.CONTENT_TYPE.headerName, "application/zip");

         // Uploader for params sent in headers.
         params = multipartParams;
         // The caller's map is replaced, so every other key in params is dropped in header mode.
         make = new MultipartReportUploader(transport);
      } else {
         // Uploader for params sent in the body.
         make = new MultipartProblemReport(transport);
      }

      // Submit with the specified headers and a 20 minute timeout.
      return make.submit(
         fullPath, params, headers, proxy, callback, httpConnector, 1200 * 1000, abandon, monitor);
   }

   /**
    * Returns HMAC algorithm name to use given the specified {@code hmacType}.
    *
    * @throws NoSuchAlgorithmException If specified algorithm is not supported.
    */
   public final String hmacAlgorithmFor(String hmacType) throws NoSuchAlgorithmException {
      if (!"hmac_sha_256".equals(hmacType)) {
         throw new NoSuchAlgorithmException(hmacType + " not supported");
      }
      return "HmacSHA256";
   }
}
