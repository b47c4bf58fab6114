/*
 * Posts messages to the management console over HTTP or HTTPS, with the scheme and port taken from
 * the global config's SSL setting. Client messages go through sendClientMessage into
 * sendClientMessageLogged, which opens an HttpURLConnection directly, can check the certificate
 * with hostVerifier, writes the body, and records in the preferences whether the license server
 * was reached. Agent messages are posted through a threaded request from NetworkUtil that uses
 * connector and hostVerifier, and their failures surface as IOException. Both paths build the body
 * as formatted message text followed by raw bytes from concatBytes. Both return a disabled control
 * message when the console address is empty.
 */
package app.console;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.MessageException;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.logging.LoggerProvider;
import app.net.callbacks.Connector;
import app.net.callbacks.Headers;
import app.net.callbacks.HostVerifier;
import app.net.callbacks.HttpCall;
import app.net.callbacks.HttpCallable;
import app.net.callbacks.HttpResponse;
import app.prefs.PlatformFlags;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.TextUtils2;
import app.prefs.VersionNumber;
import app.cache.usage.NetworkUtil;
import app.cache.usage.SoftwareUpdater;
import net.jalvovia.util.HttpHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;

/**
 * Sends client and agent messages to the management console over HTTP(S).
 */
public final class MmcClient
{
   public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger( MmcClient.class.getSimpleName() );

   /**
    * Both are handed to NetworkUtil for agent requests. hostVerifier is also used for client
    * messages over SSL, and when it is null the certificate check there is skipped.
    */
   public Connector connector;
   public HostVerifier hostVerifier;

   public MmcClient(Connector connector, HostVerifier hostVerifier)
   {
      super();
      this.connector = connector;
      this.hostVerifier = hostVerifier;
   }

   /**
    * Joins the arrays in order into one new array and skips null ones. For example, [1,2], null,
    * [3] gives [1,2,3], and no non-null input gives an empty array. The first pass sizes the
    * result so the second pass can copy with a running offset.
    */
   public final byte[] concatBytes(byte[]... bytes)
   {
      int len = 0;
      for (byte[] val : bytes)
         if (val != null)
            len += val.length;
      byte[] ret = new byte[len];
      int cur = 0;
      for (byte[] val : bytes)
      {
         if (val != null)
         {
            System.arraycopy(val, 0, ret, cur, val.length);
            cur += val.length;
         }
      }
      return ret;
   }

   /**
    * Unlike sendClientMessageLogged, this method logs the disabled case and runs
    * PlatformFlags.checkNetworkAccess before delegating with the class logger.
    */
   public ClientControlMessage sendClientMessage(String messageType, Map<String, String> messageArguments, byte[] data, boolean receive,
         PreferencesApi prefs, long macId) throws IOException, MessageException, TimeoutException
   {
      // Check to see if the Agent is disabled or not on the MMC
      if ( prefs.getString( PrefKey.MMC_ADDRESS ).isEmpty() )
      {
         LOGGER.debug("sendClientMessage - MMC DISABLED");
         ClientControlMessage ccm = new ClientControlMessage();
         ccm.setIsEnabled(false);
         return ccm;
      }

      PlatformFlags.checkNetworkAccess();
      return sendClientMessageLogged(messageType, messageArguments, data, receive, prefs, LOGGER);

   }

   /**
    * Returns a disabled message when no console address is stored. Returns null when the URL
    * cannot be built, or when an exception escapes before a message is assigned. Returns an empty
    * message when the certificate check fails or no reply is wanted, and the parsed reply
    * otherwise. Every send failure sets LICENSES_SERVER_REACHABLE to false.
    */
   public ClientControlMessage sendClientMessageLogged(String messageType, Map<String, String> messageArguments, byte[] data,
         boolean receive, PreferencesApi prefs, org.slf4j.Logger logger)
   {
      // Check to see if the Agent is disabled or not on the MMC      
      if ( prefs.getString( PrefKey.MMC_ADDRESS ).isEmpty() )
      {
         ClientControlMessage ccm = new ClientControlMessage();
         ccm.setIsEnabled(false);
         return ccm;
      }

      String strBody = MessageProtocol.formatVelledexMessage(messageType, messageArguments);
      // The body is the UTF-8 message text with data appended. When data is null, only the text is
      // sent.
      byte[] byBody = concatBytes(strBody.getBytes(TextUtils2.UTF8), data);
      ClientControlMessage ccm = null;
      URL url;
      try
      {
         GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
         String host = prefs.getString(PrefKey.MMC_ADDRESS);
         // The same SSL flag picks the port and, on the next line, the scheme, so https is paired
         // with the SSL port.
         int port = globalConfig.getUseSSL() ? globalConfig.getManagementConsoleSSLPort() : globalConfig.getManagementConsolePort();
         String protocol = globalConfig.getUseSSL() ? "https" : "http";

         url = new URL(protocol, host, port, "/client/msg");
      }
      catch (MalformedURLException mfe)
      {
         return ccm;
      }

      try
      {

         byte[] inputData = byBody;
         // The console request timeout from the global config is cast to int for the connection.
         HttpURLConnection connection = HttpHelper.openConnection(url, "POST",
               (int) MoboConfigInstance.get().getGlobal().getManagementConsoleRequestTimeout(), null);
         connection.setRequestProperty("User-Agent", "User-Agent: Mozilla/4.0");
         VersionNumber vn = SoftwareUpdater.loadCurrentVersion();
         connection.setRequestProperty(Headers.HeaderName.MOBO_CLIENT_VERSION.headerName, vn.toString());
         connection.setRequestProperty(Headers.HeaderName.MOBO_CLIENT_NO_ALIAS.headerName, "yes");

         if (MoboConfigInstance.get().getGlobal().getUseSSL() && hostVerifier != null)
         {
            // Connecting before writing lets the verifier inspect the server certificate before
            // any body is sent. The cast relies on the https scheme, which the same SSL flag
            // selected when the URL was built.
            connection.connect();
            if (!hostVerifier.verify((HttpsURLConnection) connection, null))
            {
               logger.error("Certificate not valid for {}, setting license server NOT reachable.", url.getHost());
               prefs.setBoolean(PrefKey.LICENSES_SERVER_REACHABLE, false);
               return new ClientControlMessage();
            }
         }

         // try-with-resources closes the output stream before getResponseCode waits for the reply.
         try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream()))
         {
            wr.write(inputData);
            wr.flush();
         }
         
         int responseCode = connection.getResponseCode();
         // The negotiated cipher suite is logged only for HTTPS connections; plain HTTP logs N/A.
         String cipherSuite = (connection instanceof HttpsURLConnection) ? ((HttpsURLConnection) connection).getCipherSuite() : "N/A"; 
         logger.info("responseCode={}, cipher chosen={}", responseCode, cipherSuite);

         if (receive)
         {

            try (BufferedInputStream bis = new BufferedInputStream(connection.getInputStream()))
            {
               ccm = MessageProtocol.parseClientMessage(bis);
            }

            // Reachability and the time of last contact are recorded only on this path, after a
            // reply has been parsed.
            prefs.setBoolean(PrefKey.LICENSES_SERVER_REACHABLE, true);
            prefs.setLong(PrefKey.LAST_REACHED_LICENSES_SERVER, System.currentTimeMillis());
         }
         else
         {
            // read and discard the server response
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), TextUtils2.UTF8)))
            {
               // The reply is read to the end and discarded so the exchange completes, and the
               // caller gets an empty message.
               String line;
               StringBuffer response = new StringBuffer();
               while ((line = in.readLine()) != null)
                  response.append(line);
            }
            ccm = new ClientControlMessage();
         }
      }
      catch (Exception mfe)
      {
         // Any exception lands here, including the IOException that getInputStream throws for an
         // error status. The method then returns ccm as it stands, which is null unless parsing
         // had already finished.
         logger.error("error, setting license server NOT reachable.", mfe);
         prefs.setBoolean(PrefKey.LICENSES_SERVER_REACHABLE, false);
      }

      return ccm;
   }

   /**
    * Send an agent message. If the MMC address is missing, the method will return a
    * disabled AgentControlMessage. If the request fails, it will throw an {@link IOException}
    * after trying a HEAD request to the MMC.
    * @return  An AgentControlMessage containing instructions for the agent, or null
    * if no response is expected.
    */
   public AgentControlMessage sendAgentMessage(String msgName, String mmcHost, Map<String, String> headers, byte[] data, 
         boolean expectResponse) throws IOException, MessageException, TimeoutException
   {
      String strBody;
      byte[] byBody;
      URL url;

      if (mmcHost.isEmpty())
      {
         AgentControlMessage acm = new AgentControlMessage();
         acm.setIsEnabled(false);
         return acm;
      }

      // The body is formatted before PlatformFlags.checkNetworkAccess runs. The data bytes are
      // then appended after the UTF-8 header text.
      strBody = MessageProtocol.formatServerMessage(msgName, headers);
      PlatformFlags.checkNetworkAccess();
      byBody = concatBytes(strBody.getBytes(TextUtils2.UTF8), data);

      int port = 0;
      if (MoboConfigInstance.get().getGlobal().getUseSSL())
      {
         port = MoboConfigInstance.get().getGlobal().getManagementConsoleSSLPort();
      }
      else
         port = MoboConfigInstance.get().getGlobal().getManagementConsolePort();

      HttpResponse response = null;
      HttpCallable call;
      try
      {
         url = new URL(
               MoboConfigInstance.get().getGlobal().getUseSSL() ? "https" : "http",
               mmcHost,
               port,
               "/client/rpc");
         // createThreadedRequest reports a bad URL with ParseException, which is rethrown as
         // MalformedURLException so callers only see IOException subtypes.
         call = NetworkUtil.createThreadedRequest("POST", url.toString(), null, byBody, connector, hostVerifier);
      }
      catch (ParseException e)
      {
         throw new MalformedURLException(e.getMessage());
      }

      try
      {
         HttpCall httpCall = (HttpCall) call;
         Connector.RequestFlag[] arrRequestFlag = new Connector.RequestFlag[0];
         
         // Waits up to 40000 ms and passes no request flags. The cast assumes the callable
         // returned above is an HttpCall.
         response = httpCall.execute(40000L, arrRequestFlag);
      }
      catch (IOException ioe)
      {
         // On an I/O failure, a HEAD request to the server root on the same scheme, host and port
         // is tried. Its outcome or error is only logged, and the original exception is rethrown.
         boolean elevatePort = MoboConfigInstance.get().getGlobal().getUseSSL();
         try
         {
            HttpCallable headCall = NetworkUtil.createRequest("HEAD", new URL(
                  elevatePort ? "https" : "http",
                  mmcHost,
                  port,
                  "/").toString(), null, null);
            HttpCall headHttpCall = (HttpCall) headCall;
            Connector.RequestFlag[] arrRequestFlag2 = new Connector.RequestFlag[0];
            headHttpCall.execute(40000L, arrRequestFlag2);
         }
         catch (Exception e)
         {
            LOGGER.warn("Error contacting MMC", e);
         }
         throw ioe;
      }
      catch (ParseException e)
      {
         // A ParseException from execute is wrapped as an IOException that carries the request
         // URL.
         throw new IOException(e.getMessage() + " " + url.toString());
      }

      // Only status 200 counts as success. A null response, a missing status line or any other
      // code ends in the IOException below.
      if (response != null && response.statusLine != null && response.statusLine.statusCode == 200)
      {
         if (expectResponse)
         {
            // With expectResponse set, a 200 without a body is treated as an error rather than
            // returned as null.
            byte[] responseData = response.getBytes2();
            if (responseData != null)
            {
               BufferedInputStream is = new BufferedInputStream(new ByteArrayInputStream(responseData));
               return MessageProtocol.parseAgentMessage(is);
            }
            else
            {
               throw new IOException("Expecting response but there was none.");
            }
         }
         else
         {
            // Don't care what the server has to say.
            return null;
         }
      }
      else
      {
         // The error text is the URL, plus the status line when a response arrived. The same text
         // is both logged and thrown.
         String e = url.toString();
         if (response != null)
         {
            e = e + " - " + response.statusLine;
         }
         LOGGER.warn("Request failed: " + e);
         throw new IOException("Request failed: " + e);
      }

   }

}
