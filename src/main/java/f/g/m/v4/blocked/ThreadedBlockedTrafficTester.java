/*
 * Confirms a suspected block by fetching the config's test URL on a new thread and asking the
 * config whether the response looks blocked. Only then is the callback invoked, on that thread.
 * Any exception, including one from a timed-out request, is logged and swallowed, and the caller
 * then gets no callback.
 */
package f.g.m.v4.blocked;

import com.velledex.common.config.BlockedTrafficDetectionConfig;

import app.prefs.ResultCallback;
import app.logging.LoggerProvider;
import app.net.callbacks.Connector;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpCall;
import app.net.callbacks.HttpCallable;
import app.net.callbacks.HttpResponse;
import app.cache.usage.NetworkUtil;
import app.support.text.util.Format;

import org.slf4j.Logger;

public class ThreadedBlockedTrafficTester implements BlockedTrafficTester {

    /**
     * Cache-Control: no-cache followed by a blank line, which ends the header block of the test
     * request.
     */
    public static final String NO_CACHE_HEADER = Format.appendAll(new StringBuilder(), Headers.HeaderName.CACHE_CONTROL.headerName, ": no-cache\r\n\r\n");
    public static final Logger logger =
                LoggerProvider.INSTANCE.loggerFactory.getLogger(ThreadedBlockedTrafficTester.class.getSimpleName());

    @Override
    public void startTest(final String packageName, final String appName, final String domain,
                          final BlockedTrafficDetectionConfig config, final ResultCallback<?> onNotified) {
        // A fresh thread is started per test, and calls are neither queued nor limited.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("testBlockedTraffic: testing URL " + config.getTestUrl());
                    }

                    final HttpCallable request = NetworkUtil.createRequest("GET", config.getTestUrl(), NO_CACHE_HEADER, null);
                    // Redirects are not followed, so the first response itself is what
                    // isBlockedTrafficResponse classifies.
                    final Connector.RequestFlag[] options = {Connector.RequestFlag.NO_AUTO_REDIRECT};
                    // Waits up to 60000 ms, one minute, for the response.
                    final HttpResponse response = ((HttpCall) request).execute(60000L, options);

                    if (config.isBlockedTrafficResponse(response)) {
                        logger.warn("testBlockedTraffic: detected blocked traffic, notifying for package=" + packageName +
                                    " app=" + appName + " domain=" + domain);

                        onNotified.callback(null);
                    } else if (logger.isDebugEnabled()) {
                        logger.debug("testBlockedTraffic: blocked traffic test passed, traffic not blocked " + response.formatHeaders());
                    }
                } catch (Exception e) {
                    logger.error("Error testing for blocked traffic", e);
                }
            }
        }).start();
    }
}
