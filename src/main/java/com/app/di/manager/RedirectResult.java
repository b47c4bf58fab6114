package com.app.di.manager;

import org.slf4j.Logger;

/**
 * The outcome of redirecting traffic; its logger is the component's, set when the application
 * starts.
 */
public class RedirectResult {

    /**
     * Null until it is set at application start, so it must not be used earlier.
     */
    public static Logger logger;
}
