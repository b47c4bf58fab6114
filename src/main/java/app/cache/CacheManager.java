/*
 * Keeps the open cache entries of in-flight requests in a synchronized map keyed by a long request
 * handle. An Entry gathers the account, lookup key, file pair, parsed response headers, body and
 * the CacheEntry objects that write header, body and request-header files. Its constructor may
 * link a freshly downloaded body into the account directory through a map file. While an entry is
 * in use, updateLastModified either queues a header change or touches the headers file, and
 * refreshHeaders writes queued headers and moves the file into place. putHandle or storeHandle
 * registers an entry, getHandle looks it up and removeHandle closes it.
 */
package app.cache;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CachedRequestConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

import account.store.Account2;
import account.store.AccountHelper;
import app.bandwidth.RequestMeta;
import app.cache.error.CacheException;
import app.cache.error.WrappedException;
import app.cache2.CacheDirs;
import app.cache2.CacheEntry;
import app.cache2.CacheKey;
import app.cache2.CacheMapFile;
import app.logging.LoggerProvider;
import app.net.callbacks.Headers.HeaderName;
import app.net.callbacks.HttpResponse;
import app.prefs.Diagnostics;

public class CacheManager {

	public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheManager.class.getName());

    /**
     * State for one cached request, shared between the request path and the cache files on disk.
     */
    public static class Entry {
    	
        public RandomAccessFile bodyAccessFile = null;
    	public boolean headersUpdated = false;
        public FileChannel bodyChannel = null;
        public String tag;

        /**
         * Delegates to the lookup-key constructor, which parses the headers file first.
         */
        public Entry (Account2 account, CacheKey key, CacheFilePair filePair, ResponseBody body,
        		int cacheFlags, long revisitTime, String label, String suffix)
       		 throws IOException, ParseException {

        	this (account, key.key, filePair, body, cacheFlags, revisitTime, label, suffix);
        	
        	// The full key is kept only while debugging, so cacheKey is null otherwise.
        	if (Diagnostics.debugEnabled || log.isDebugEnabled()) {
        		cacheKey = key;
        	}
        }

        
        /**
         * Parses the response headers from filePair.headersFile before building the entry, so
         * filePair must not be null here.
         */
        public Entry (Account2 account, String lookupKey, CacheFilePair filePair, ResponseBody body,
                int cacheFlags, long revisitTime, String label, String suffix)
             throws IOException, ParseException {

        	this (
        			account,
        			lookupKey,
        			filePair,
        			parseResponse(filePair),
        			body,
        			cacheFlags,
        			revisitTime,
        			label,
        			suffix
        			);
        }


		/**
		 * A parse or I/O failure yields null rather than an exception, so the entry can exist with
		 * no response.
		 */
		private static HttpResponse parseResponse (CacheFilePair filePair)
				throws IOException, ParseException {

		   try {
			   return new HttpResponse (filePair.headersFile);

		   } catch (ParseException e) {
			    return null;

		   } catch (IOException e) {
			    return null;
		   }
		}

        /**
         * Age checking needs both the caller's switch and the global browser setting to be on.
         */
        public static boolean shouldCheckAge (boolean enabled) {
        	GlobalConfig global = MoboConfigInstance.get().getGlobal();
           return enabled && global.isBrowserCheckResponseFilesAgeDifference();
        }

        /**
         * Does nothing unless both a response and queued headers exist, apart from a move when
         * headersUpdated was already set.
         */
        public void refreshHeaders (Random timeSource) {

            if (response != null && pendingHeaders != null) {

            	// copy refers to the same object as response, so the in-memory response headers
            	// change as well.
            	HttpResponse copy = response;
            	
            	for (Map.Entry<HeaderName, String> elem : pendingHeaders.entrySet()) {
                    CacheManager.log.debug("Updating header: lookupKey=" + lookupKey
                    + " header=" + elem.getKey()
                    + " value=" + elem.getValue());
            		                	
                	copy.headers.setHeader(elem.getKey(), elem.getValue());
                }

            	try {
            		
                    // On a write failure headersUpdated keeps its earlier value, so a previous
                    // setHeadersUpdated(true) still triggers the move.
                    headerEntry.writeBytes(copy.formatHeaders().getBytes(), false);
                    headersUpdated = true;
                    
            	} catch (IOException e) {
                    log.warn("Error updating headers: lookupkey=" + lookupKey, e);
            	}
            }  	
            
			if (headersUpdated) {
                // Moves the written header data onto the entry's responseheaders name.
                headerEntry.moveTo(CacheEntry.joinName(lookupKey, "responseheaders"), true);
            }
        }


        /**
         * Closes the channel and the body at once; the random access file is closed later on a
         * background thread.
         */
        public void close () {

        	if (bodyChannel != null) {
        		try {
    				bodyChannel.close();
    			} catch (IOException e) {
                    log.warn("Error closing FileChannel for lookupKey=" + lookupKey, e);
    			}
        	}

        	if (body != null) {
        		body.close();
        	}

        	if (bodyAccessFile != null) {
	        	// The thread sleeps 5 seconds before closing the file, and an interrupt only
	        	// shortens that wait.
	        	Runnable r = new Runnable () {
	                @Override
                    public void run () {
	        			
	        			// wait 5 seconds before closing the file
	        			try {
							Thread.sleep (5000);
						} catch (InterruptedException e) {
						}
	        			RandomAccessFile accessFile = bodyAccessFile;
	        			if (accessFile != null) {
		        			try {
		        				accessFile.close();
		        			} catch (IOException e) {

		        			}
		        			
		        			// Clearing the field keeps a later close from handing the same file to
		        			// another closing thread.
		        			bodyAccessFile = null;
	        			}
	        		}
	        	};

	        	Thread closeToDeleteFile = new Thread (r);
	        	closeToDeleteFile.setPriority(Thread.MIN_PRIORITY);
	        	// As a daemon the thread does not keep the JVM alive, so the file may still be
	        	// open when the process exits.
	        	closeToDeleteFile.setDaemon (true);
	        	closeToDeleteFile.start();
        	}

        }


		/**
		 * Valid means a body with content that is backed by a file.
		 */
		public boolean isValid () {
        	return (body != null && body.hasContent() && (body instanceof FileResponseBody));
        }
		
		/**
		 * Throws instead of returning null, so callers that need an account fail with a
		 * WrappedException.
		 */
		public Account2 getAccount () throws WrappedException {
			if (account == null) {
				throw new WrappedException ("No account set");
			}
			return account;
		}

		public final Account2 account;
        public AppConfig appConfig;
        public final String lookupKey;
		
		public final CacheFilePair filePair;

		/**
		 * Null when the entry was built without a file pair.
		 */
		public CacheEntry headerEntry;
        /**
         * Created only when Diagnostics.debugEnabled is set and a file pair exists;
         * RequestHeaderWriter skips entries where it is null.
         */
        public final CacheEntry requestHeaderEntry;
        public final CacheEntry bodyEntry;

		public HttpResponse response;	
		public ResponseBody body;
		public String hashCodeValue;
        public CachedRequestConfig requestConfig = null;
        /**
         * Created lazily by updateLastModified and consumed by refreshHeaders. It is volatile for
         * the double-checked creation.
         */
        public volatile Map<HeaderName, String> pendingHeaders = null;
        public ResponseFreshness freshness;

        public final String label;
        public final String suffix;
        public RequestMeta requestMeta = null;
        public CacheKey cacheKey;

        /**
         * Builds the header and body cache entries. For an incomplete file pair, it makes sure the
         * body is linked to a map file in the account directory.
         */
        public Entry (Account2 account, String lookupKey, CacheFilePair filePair, HttpResponse response,
                ResponseBody body, int cacheFlags, long revisitTime, String label, String suffix) {

            this.account = account;
            // The config is resolved once at construction; later config changes do not reach this
            // entry.
            this.appConfig = AccountHelper.resolveAppConfig (account);

            this.lookupKey = lookupKey;

            this.filePair = filePair;
            if (filePair != null) {
                // Both CacheEntry objects share the pair's directory and differ only in their file
                // tag.
                headerEntry = new CacheEntry(filePair.getDirectory(), cacheFlags, revisitTime, "hdr", filePair.complete);
                bodyEntry = new CacheEntry(filePair.getDirectory(), cacheFlags, revisitTime, "bdy", filePair.complete);
            } else {
                headerEntry = null;
                bodyEntry = null;
            }

            this.response = response;

            if (response != null) {

            	if (log.isDebugEnabled()) {
                    log.debug(this.response.formatHeaders());
                }
                // hashCodeValue stays null when no response was parsed.
                hashCodeValue = this.response.headers.getFirstValue(HeaderName.MOBO_HASHCODE);
            }

            this.body = body;
            this.label = label;
            this.suffix = suffix;

            boolean useContentDispositionFilename = MoboConfigInstance.get().getGlobal()
                .getEnableDatafileContentDisposition();

            // A readable map file means the body was linked earlier, so the linking step below is
            // skipped.
            boolean checked = false;
            if (filePair != null && !filePair.complete) {
                try {
                    // The account is dereferenced here, so an incomplete file pair requires a
                    // non-null account.
                    CacheMapFile mapFile = new CacheMapFile(lookupKey, CacheDirs.accountDirFor(account.accountId));
                    mapFile.readReference();
                    checked = true;
                } catch (WrappedException e) {
                    // No map file yet; one is created below
                }
            }

            // The body's current file is renamed to the cache name, a map file is written, and the
            // body is reopened from the new location. WrappedException, CacheException or
            // ParseException is swallowed, so the constructor still returns and the steps after
            // the failure are skipped.
            if ((filePair != null) && !filePair.complete && !checked) {
                try {
                    ContentFilenameResolver resolver;
                    resolver = new ContentFilenameResolver(this.label, this.response);
                    // The name comes from the label and response headers, using
                    // Content-Disposition only when that global setting is on.
                    String filename = resolver.resolveFilename(useContentDispositionFilename, false);

                    this.bodyEntry.setReference(lookupKey, filename);

                    String name = CacheDirs.accountDirFor(account.accountId);
                    // Requires a non-null body; its name is looked up in the account directory.
                    File file = new File(name, this.body.getName());
                    // The body is closed before the rename so its file can be moved.
                    this.body.close();

                    // A missing source file skips the rename, but the map file is still written.
                    if (file.exists()) {
                        if (!file.renameTo(bodyEntry.file)) {
                            String msg = "Error renaming " + this.body.getName() + " to " + this.bodyEntry.file;
                            log.error(msg);
                            throw new WrappedException(msg);
                        }
                    }
                    this.bodyEntry.writeMapFile();
                    // The new body points to the account directory under the cache file's name,
                    // and filePair.bodyFile is updated to match.
                    File file1 = new File(CacheDirs.accountDirFor(account.accountId), this.bodyEntry.file.getName());
                    this.body = new FileResponseBody(file1);
                    filePair.bodyFile = file1;
                } catch (WrappedException | CacheException | ParseException e) {
                }
            }

            // Request headers are recorded only while diagnostics debugging is on.
            if (Diagnostics.debugEnabled && (filePair != null)) {
                requestHeaderEntry = new CacheEntry(filePair.getDirectory(), cacheFlags, revisitTime, "reqhdr", filePair.complete);
            } else {
                requestHeaderEntry = null;
            }
        }
        
        /**
         * Marks the headers as changed so that refreshHeaders moves them into place
         */
        public void setHeadersUpdated(boolean headersUpdated) {
			this.headersUpdated = headersUpdated;
		}
       
        
    	/**
    	 * @return Whether a new body last-modified header was queued
    	 */
    	public boolean updateLastModified (boolean checkAge) {
    		// Exactly one path runs. A file-backed body with age checking on queues a
    		// last-modified header and returns true. Otherwise, when the headers file is writable,
    		// its modification time is set to now and false is returned.
    		boolean rval = false;

    		if (shouldCheckAge(checkAge)) {
    	     	if (body != null && (body instanceof FileResponseBody)) {
    	     		// The double-checked lock makes concurrent callers share a single map.
    	     		if (pendingHeaders == null) {
    	     			synchronized (this) {
    	     				if (pendingHeaders == null) {
    	     					pendingHeaders = new ConcurrentHashMap<>();
    	     				}
    	     			}
    	     		}
    	       		// Stored as epoch milliseconds in text, for example "1700000000000";
    	       		// refreshHeaders later writes it into the headers file.
    	       		pendingHeaders.put(
    	       				HeaderName.MOBO_RESPONSE_BODY_LAST_MODIFIED,
    	       				Long.toString (System.currentTimeMillis())
    	       				);	
    	       		
    	       	    rval = true;
    	     	}
    		}

    		if (filePair != null) {
	            // A read-only header entry is left untouched.
	            if (!headerEntry.readOnly) {

	            	if (!rval) {
		                long now = System.currentTimeMillis();
		                File headersFile = filePair.headersFile;
		
		                if (headersFile != null) {
		                    try {
		
		                        // The boolean result is only logged; a failed touch does not
		                        // change rval.
		                        boolean success = headersFile.setLastModified(now);
		                        CacheManager.log.debug("Update fresh: file=" + headersFile.getName() + " last_modified=" + now + " rval="
		                                + success);
		
		                    } catch (RuntimeException e) {
		                        CacheManager.log.error("Error updating last modified date for " + lookupKey
		                            + " exception: " + e.getMessage(), e);
		                    }
		                }
	            	}
	            }
    		}

            return rval;
        }
    	
    	public void setFreshness (ResponseFreshness freshness) {
    		this.freshness = freshness;
    	}

    	public final HttpResponse getResponseHeaders() {
    		return response;
    	}
        
        @Override
        public String toString() {
        	return lookupKey + "@" + label;
        }
 
        @Override
        public void finalize() throws Throwable {
        	super.finalize();
        	
        	
        }

		public CacheEntry getHeadersFile() {
			return headerEntry;
		}
    }
    
    /**
     * Handle-to-entry table; every access goes through the synchronized wrapper.
     */
    public final Map<Long,Entry> handles;

    {
        handles = Collections.synchronizedMap(new HashMap<Long,Entry>());
    }

	/**
	 * Handles registered by putHandle from threads that match none of the ignored thread patterns.
	 */
	public final Set<Long> noCacheKeys = Collections.synchronizedSet(new HashSet<Long>());
	/**
	 * Regular expressions that must match the whole thread name, as String.matches requires.
	 */
	public final List<String> ignoredThreadPatterns = new LinkedList<>();

	/**
     * Insert new cache request handle, closing the body of any entry it replaces
     */
    public void putHandle(long cacheRequestHandle, Entry entry) {           
        // Only the replaced entry's body is closed, not its channel or access file.
        Entry oldEntry = handles.get (cacheRequestHandle);
        if (oldEntry != null && oldEntry.body != null) {
            oldEntry.body.close();
        }
        handles.put (cacheRequestHandle, entry);

        // The handle is added to noCacheKeys unless the calling thread's name matches an ignored
        // pattern; an empty pattern list adds every handle.
        String name = Thread.currentThread().getName();
        boolean found = false;
        for (String pattern : ignoredThreadPatterns) {
            if (name.matches(pattern)) {
                found = true;
                break;
            }
        }
        if (!found) {
            noCacheKeys.add(cacheRequestHandle);
        }            
    }
    

    /**
     * Gets the cache entry associated with this handle
     */
    public final Entry getHandle (long cacheRequestHandle) throws WrappedException {
    	// A missing handle throws, showing it in hex; for example handle 255 appears as ff.
    	Entry e = handles.get (cacheRequestHandle);
    	if (e == null) {
    		throw new WrappedException("unable to find cacheRequestHandle = " + Long.toHexString(cacheRequestHandle));
    	}

    	return e;
    }   
    

	/**
     * Remove previously inserted cache request handle and close its entry
     */
    public void removeHandle(long cacheRequestHandle) {
        // Removing an unknown handle does nothing. Otherwise the handle also leaves noCacheKeys
        // and the entry is fully closed.
        Entry e = handles.remove (cacheRequestHandle);

        if (e != null) {
            if (noCacheKeys.remove(cacheRequestHandle)) {
            	System.currentTimeMillis();
            }

        	e.close();
        }

	}
    
  

	/**
	 * Register an entry for a handle without closing any previous one.
	 */
	public void storeHandle (long cacheRequestHandle, Entry entry) {
		// Unlike putHandle, this leaves any replaced entry's body open and does not touch
		// noCacheKeys.
		handles.put(cacheRequestHandle, entry);
	}

}
