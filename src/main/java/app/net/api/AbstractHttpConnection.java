/*
 * Partial HttpConnection base: reset and setTimeout do nothing here, while subclasses must supply
 * header fetching, the content type and the status code.
 */
package app.net.api;

import app.cache.error.WrappedException;
import app.prefs.Transform;

import java.util.List;

public abstract class AbstractHttpConnection implements HttpConnection{

    @Override
    public void reset() {}


	@Override
	public void setTimeout(int timeout) {
	}
	
    public abstract Transform<Void, List<String>> fetchHeaders();
    

    public abstract String getContentType();
    
    
    public abstract int getStatusCode() throws WrappedException;
}
