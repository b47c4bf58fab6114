package net.jalvovia.util;

import app.cache.error.WrappedException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Create a key given an URL string.
 */
public class UrlKey {

	public final String url;
	
	public UrlKey(final String url) throws MalformedURLException {
		final URL url2 = new URL(url);
		final StringBuilder sb = new StringBuilder();

		// Replace the path with its hash code followed by the file extension
		sb.append('/');
		// A root path "/" is not hashed, so it stays "/".
		if (url2.getPath().length() > 1) {
			// String hash codes can collide, so two different paths with the same extension may
			// map to the same key.
			sb.append(url2.getPath().hashCode());

			try {
				// Keep the file extension at the end of the path
				sb.append(getFileExtension(url2.getPath()));
			} catch (WrappedException ignored) {
			}
		}
		if (url2.getQuery() != null) {
			sb.append('?').append(url2.getQuery());
		}
		if (url2.getRef() != null) {
			sb.append('#').append(url2.getRef());
		}
		// Resolved against the original URL, keeping its scheme, host and port; user info is kept
		// as well.
		this.url = new URL(url2, sb.toString()).toString();
	}
	
	// Example: for given path /non-minified/polyfills-qzrc.js, getFileExtension()
	//   should return .js
	public final String getFileExtension(String path) throws WrappedException {
		// Path ending with / has no file name
		if (path.charAt(path.length()-1) == '/') {
			throw new WrappedException("No file extension in path: " + path);
		}

		final int index1 = path.lastIndexOf('/');
		if (index1 != -1) {
			// The substring keeps the leading '/', so a dot before the last slash is never found.
			final String filename = path.substring(index1);
			final int index2 = filename.lastIndexOf('.');
			if (index2 != -1) {
				return filename.substring(index2);
			}
		}
		throw new WrappedException("No file extension in path: " + path);
	}

	@Override
	public String toString() {
		return url;
	}
}
