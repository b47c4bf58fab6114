/*
 * Groups static helpers for adding accounts with a duplicate check, building HTTP calls that carry
 * the app's user agent and client headers, fetching URLs into files or strings, and reporting
 * memory. downloadToFile and fetchResponse both go through createRequest so every fetch carries
 * the same headers. Both use a 60-second timeout that forces the origin and refreshed settings.
 * fetchString builds on fetchResponse and is what SoftwareUpdater uses for version checks.
 */
package app.cache.usage;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.manager.SessionException;
import account.store.Account2;
import account.store.AccountHelper;
import app.account.store.AccountManager;
import app.net.callbacks.Connector;
import app.net.callbacks.Headers;
import app.net.callbacks.HostVerifier;
import app.net.callbacks.HttpCall;
import app.net.callbacks.HttpCallable;
import app.net.callbacks.HttpResponse;
import net.jalvovia.util.UrlUtils;
import app.cache.error.CacheException;
import app.logging.LoggerProvider;
import app.prefs.paths.AppPaths;

import app.util.FormatHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * utility functions for accounts and network requests.
 */
public final class NetworkUtil {


    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(NetworkUtil.class.getName());

    /**
     * Unless ignoreDuplicateCheck is set, rejects acct with CacheException when another stored
     * account matches both its URL and its label. URL matching is case-insensitive if either
     * account's config says so, while label case follows only the stored account's config, and a
     * null label on acct compares as "". After the check the account is created, the account store
     * is backed up, and persistAccount runs.
     */
    public static void addAccount(AccountManager accountManager, Account2 acct, boolean ignoreDuplicateCheck, CacheBackend cache) throws SessionException, CacheException {
        if (!ignoreDuplicateCheck) {

            boolean exists = false;
            for (Account2 nxt : (Account2[]) accountManager.getAll()) {

                // Skips the entry equal to acct itself, so an object already in the store is not
                // flagged against itself.
                if (!nxt.equals(acct)) {

                    boolean caseInsensitiveDomain = AccountHelper.resolveAppConfig(nxt).isUrlIgnoreCase() ||
                            AccountHelper.resolveAppConfig(acct).isUrlIgnoreCase();
                    exists = UrlUtils.matchesUrlParts(nxt.url, nxt.getHostList(), acct.url, caseInsensitiveDomain,
                            true, false);
                    if (exists) {
                        String newName = acct.getLabel();
                        newName = (newName == null) ? "" : newName;
                        AppConfig nxtConfig = AccountHelper.resolveAppConfig(nxt);
                        exists = nxtConfig.isUsernameIgnoreCase()
                                ? nxt.getLabel().equalsIgnoreCase(newName)
                                : nxt.getLabel().equals(newName);
                        // exists is reassigned on each match attempt, so the loop must stop at the
                        // first full match or a later mismatch would clear it.
                        if (exists) {
                            break;
                        }
                    }
                }
            }
            if (exists)
                throw new CacheException("Acct: " + acct + " not added, already exists");
        }
        accountManager.createObject(acct);
        accountManager.backupAccounts();

        persistAccount(acct, cache);
    }

    /**
     * Builds a call whose headers start from the configured user-agent line, then adds the client
     * version from SoftwareUpdater and the no-alias flag set to yes.
     */
    public static HttpCallable createRequest(
            String method, String url, String ref, byte[] content) throws MalformedURLException, ParseException {


        HttpCall call = new HttpCall(method, url, ref, content);
        call.request.headers.parseLine(MoboConfigInstance.get().getGlobal().getUserAgent());
        call.request.headers.setHeader(
                Headers.HeaderName.MOBO_CLIENT_VERSION,
                        SoftwareUpdater.loadCurrentVersion().toString());

        call.request.headers.setHeader(Headers.HeaderName.MOBO_CLIENT_NO_ALIAS, "yes");

        return call;

    }

    /**
     * Same header set as createRequest, except the user-agent line gets the calling thread's name
     * in parentheses, and the call is given the supplied connector factory and host verifier.
     */
    public static HttpCallable createThreadedRequest(
            String method, String url, String ref, byte[] content, Connector factory, HostVerifier pins) throws MalformedURLException, ParseException {

        HttpCall call = new HttpCall(method, url, null, content);

        call.request.headers.parseLine((MoboConfigInstance.get().getGlobal().getUserAgent()) +" ("+ Thread.currentThread().getName()+")");

        call.request.headers.setHeader(
                Headers.HeaderName.MOBO_CLIENT_VERSION,
                        SoftwareUpdater.loadCurrentVersion().toString());

        call.request.headers.setHeader(Headers.HeaderName.MOBO_CLIENT_NO_ALIAS, "yes");

        call.factory = factory;
        call.pinning = pins;
        return call;

    }

    /**
     * Returns an HTTP-style status instead of throwing: 200 after the body is written to dest, and
     * the server's code for any non-200 response. It returns 404 for no response, request errors
     * or write errors. For example, a 503 reply returns 503 and creates no file.
     */
    public static int downloadToFile(String url, String dest) {
        HttpResponse tmp;
        try {



            // use createRequest so that we get a consistent user-agent and other headers
            HttpCallable request = createRequest("GET", url, null, null);
            try {
                tmp = ((HttpCall) request).execute(60000L,Connector.RequestFlag.FORCE_ORIGIN,Connector.RequestFlag.REFRESH_SETTINGS);

            } catch (Exception e) {
                NetworkUtil.logger.error("Exception requesting " + url, e);
                return 404;
            }
        } catch (ParseException e) {
            NetworkUtil.logger.error("ParseException reading " + url, e);
            return 404;
        } catch (MalformedURLException e) {
            NetworkUtil.logger.error("Malformed URL " + url, e);
            return 404;
        }
        if (tmp == null || tmp.statusLine.statusCode != 200) {
            NetworkUtil.logger.warn((tmp == null ? "No response" : tmp.statusLine) + " returned for " + url);
            return (tmp == null) ? 404 : tmp.statusLine.statusCode;
        }

        FileOutputStream fo;
        try {
            byte[] content = tmp.getBytes2();

            fo = new FileOutputStream(dest);
            try {
                fo.write(content);
                fo.flush();
            } catch (Throwable e) {
                fo.close();
                throw e;
            }
        } catch (Exception e) {
            NetworkUtil.logger.error("Exception writing response from " + url + " to" + dest, e);
            return 404;
        }
        try {
            fo.close();
        } catch (Exception e) {
            // the content is already written; a failed close is only logged
            NetworkUtil.logger.error("Exception writing response from " + url + " to" + dest, e);
        }
        return 200;
    }


    /** fetches the url and maps non-OK responses to exceptions
     * @param url target url
     *
     * @return response
     *
     * @throws IOException (FileNotFound for status==404)
     */
    public static HttpResponse fetchResponse(String url) throws IOException {
        HttpResponse response;
        HttpCallable request;
        try {
            // use createRequest so that we get a consistent user-agent and other headers
            request = createRequest("GET", url.toString(), null, null);

        } catch (ParseException e) {
            throw new IOException(e);
        }

        // IOExceptions pass through unchanged while any other failure is wrapped, so callers only
        // deal with IOException.
        try {
            response = ((HttpCall) request).execute(60000L,Connector.RequestFlag.FORCE_ORIGIN,Connector.RequestFlag.REFRESH_SETTINGS);

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }

        if (response == null) {
            throw new IOException(FormatHelper.concat("No http response from: ", url));
        }

        // Status mapping: 200 returns the response, 404 throws FileNotFoundException, and any
        // other code throws IOException, with both exceptions carrying the reason phrase.
        HttpResponse.StatusLine status = response.statusLine;
        if (status.statusCode == 200)
            return response;
        else if (status.statusCode == 404)
            throw new FileNotFoundException(status.reasonPhrase);
        else
            throw new IOException(status.reasonPhrase);
    }

    public static String fetchString(String url) throws IOException {
        return fetchResponse(url).getBodyString();
    }

    /**
     * Logs rval and then ends the JVM with it as the exit status; nothing after the call runs.
     */
    public static void forceRestart(int rval) {
        String msg = "Forcing restart: rval=";
        NetworkUtil.logger.error(msg + rval);

        System.exit(rval);
    }


    /**
     * @return description of vm memory availability and usage
     */
    public static String describeMemory() {

        // Values are in bytes. Used memory is current heap minus free heap, so a 256 MB heap with
        // 64 MB free reports 192 MB used. Disk space is the free space of the partition holding
        // the cache directory.
        Runtime rt = Runtime.getRuntime();
        return FormatHelper.newBuilder("VM max heap size: ")
                .append(rt.maxMemory())
                .append("\nVM current heap size: ")
                .append(rt.totalMemory())
                .append("\nFree memory: ")
                .append(rt.freeMemory())
                .append("\nUsed VM memory: ")
                .append(rt.totalMemory() - rt.freeMemory())
                .append("\nFree disk space: ")
                .append(new File(AppPaths.CACHE_DIR.getPath()).getFreeSpace())
                .toString();
    }


    /**
     * Passes acct as a single-element array to the cache's deleteAll with false as the second
     * argument; addAccount calls this as its last step.
     */
    private static void persistAccount(Account2 acct, CacheBackend cache) {

        cache.deleteAll(new Account2[]{acct}, false);

    }

}
