/*
 * Holds one HTTP call. setUrl parses the target and fixes the port, and the constructor builds the
 * HttpRequest from the URL's file part. execute lazily creates an HttpChannel through the
 * Connector and hands it the request, flags and body length. The channel is created and stored
 * under this object's lock, so later execute calls reuse it until releaseConnection clears it.
 */
package app.net.callbacks;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

public class HttpCall implements HttpCallable {
    public static Connector DEFAULT_FACTORY = new DefaultHttpConnection();
    /**
     * -1 means the length is taken from the request body at execute time; a HEAD call sets 0.
     */
    public int bodyLength = -1;
    public HttpChannel connection;
    public Connector factory = DEFAULT_FACTORY;
    public int port;
    public HostVerifier pinning;
    public HttpRequest request;
    public URL url;

    public HttpCall() {
	}
    /**
     * Only clears the field, so the next execute asks the factory for a new channel.
     */
    public synchronized void releaseConnection() {
    	 HttpChannel conn = connection;
           if (conn != null) {
        	   connection = null;
           }
    }


    public HttpResponse execute(long connectTimeout, Connector.RequestFlag... flags) throws IOException, ParseException, TimeoutException {
	   
    	synchronized (this) {
            HttpChannel conn = connection;
            if (conn == null) {
                conn = factory.connect(url.getProtocol(),
                		url.getHost(), port,
                        null, null,
                        false);
            }
            connection = conn;
           
        }
    	
    	Connector connector = factory;
		HttpChannel httpChannel = connection;
		HttpRequest request2 = request;
		Connector.RequestFlag forceOrigin = Connector.RequestFlag.FORCE_ORIGIN;
		int intValue = 0;
		// Flags are OR-ed into one bit set: NO_AUTO_REDIRECT alone gives just its flagBit, and no
		// flags give 0.
		for (Connector.RequestFlag flag : flags) {
			intValue |= flag.flagBit;
		}
		int length = bodyLength;
    	if (length == -1)
		   {
    		    if (request.getBody()==null) {
    		    	length =  0;
    		    } else {
    		    	length =  request.getBody().length;
    		    }
			
		    }
    	
    	return connector.execute(httpChannel, request2, connectTimeout, intValue, null, length, pinning, null);

    }

    /**
     * A URL with no explicit port takes the protocol default, e.g. an https URL gets 443.
     */
    public final void setUrl(String urlString) throws MalformedURLException {
        url = new URL(urlString);
        if (url.getPort() == -1) {
        	 port = url.getDefaultPort();
        }
        else {
        	port = url.getPort();
        }
    }

    public void finalize() throws Throwable {
        try {
        	releaseConnection();
        } finally {
        	 super.finalize();
        }
    }

    public String toString() {
        return request.toString();
    }

	public HttpCall(String method, String domain, String contentType, byte[] bytes) throws  MalformedURLException, ParseException {
		 setUrl(domain);
		 // getFile keeps the query string, so a URL ending in /a?b=1 gives the request path
		 // /a?b=1.
		 HttpRequest httprequest = new HttpRequest(method, url.getFile(), contentType, bytes);
        releaseConnection();
        setUrl(domain);
        this.request = httprequest;
        if (method.equalsIgnoreCase("HEAD")) {
        	bodyLength = 0;
        }
	}
}
