package app.di;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.cache.client.HttpClient;
import app.cache.forwarding.RequestErrors;
import app.logging.LoggerProvider;
import app.net.callbacks.Connector;
import app.net.callbacks.HttpChannel;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.prefs.ResultCallback;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

import net.rallaro.channel.SocketManager;
import net.rallaro.channel.SocketManagerProvider;

import org.slf4j.Logger;

/**
 * The HTTP client of the captive portal checks: each request's socket bypasses the VPN (it is
 * protected through the socket manager) and, when a Wi-Fi network is up, is bound to it, so the
 * check sees what the Wi-Fi network itself answers.
 */
public class WifiCaptivePortalChecker implements RequestErrors, HttpClient {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(WifiCaptivePortalChecker.class.getSimpleName());

    public final Connector connector;
    public final SocketManagerProvider protector;
    public final Context context;

    public WifiCaptivePortalChecker(Connector connector, SocketManagerProvider protector, Context context) {
        this.connector = connector;
        this.protector = protector;
        this.context = context;
    }

    @Override
    public HttpResponse openConnection(URL url, HttpRequest request, int connectTimeout, int requestTimeout)
            throws RequestErrors.RequestException {
        // -1 means the URL names no port, so the protocol's default is used, for example 80 for
        // http and 443 for https.
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        // Network.bindSocket only works on a socket that is not yet connected, so this hook must
        // be applied before the connection is made.
        ResultCallback<Socket> prepare = new ResultCallback<Socket>() {
            @Override
            public void callback(Socket socket) {
                prepareSocket(socket);
            }
        };
        try {
            HttpChannel channel = connector.connectWithSocket(url.getProtocol(), url.getHost(), port, null, null,
                    "https".equalsIgnoreCase(url.getProtocol()), prepare);
            // The larger of the two timeouts covers the whole exchange. For example, 5000 and
            // 10000 give 10000.
            return connector.executeWithSocket(channel, request, Math.max(connectTimeout, requestTimeout), 0, null, null);
        } catch (TimeoutException e) {
            // String.valueOf turns a null message into "null", so the rethrown error always
            // carries text.
            throw new RequestErrors.RequestTimeoutException(String.valueOf(e.getMessage()));
        } catch (IOException | ParseException e) {
            throw new RequestErrors.RequestException(String.valueOf(e.getMessage()));
        }
    }

    /** Keeps the socket out of the VPN and on the Wi-Fi network. */
    public void prepareSocket(Socket socket) {
        SocketManager manager = protector.getSocketManager();
        // Without a socket manager the socket is left unprotected and nothing is logged. A failed
        // protect is only logged, and the check goes on.
        if (manager != null && !manager.protectSocket(socket)) {
            logger.warn("Unable to protect the captive portal check's socket");
        }
        Network wifi = wifiNetwork();
        // With no Wi-Fi network up, the socket keeps the default routing.
        if (wifi != null) {
            try {
                wifi.bindSocket(socket);
            } catch (IOException e) {
                // A failed bind is logged, and the check goes on unbound.
                logger.warn("Unable to bind the captive portal check to Wi-Fi: {}", e.getMessage());
            }
        }
    }

    private Network wifiNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        // The first network with Wi-Fi transport wins.
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // Capabilities are null for a network that went away after it was listed.
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return network;
            }
        }
        return null;
    }
}
