/*
 * Holds a logger and a list of pending ConfigReader requests; no method here adds to or reads the
 * list.
 */
package app.cache.queue;

import app.cache2.ConfigReader;
import app.logging.LoggerProvider;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class RequestQueue
{
	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(RequestQueue.class.getSimpleName());
	
	public final List<ConfigReader> pendingRequests = new LinkedList<>();
}
