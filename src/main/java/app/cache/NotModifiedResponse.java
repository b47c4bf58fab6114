/*
 * Copies a response, turning 200 OK into 304 Not Modified with the matching reason phrase, while
 * other statuses and their phrases pass through unchanged. Headers are passed as text and the body
 * as bytes.
 */
package app.cache;

import app.logging.LoggerProvider;
import app.net.callbacks.HttpResponse;
import app.net.callbacks.status.StatusCodes;

import app.util.FormatHelper;

import java.net.HttpURLConnection;
import java.text.ParseException;

import org.slf4j.Logger;

public class NotModifiedResponse extends HttpResponse {
	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(NotModifiedResponse.class.getName());

	/**
	 * The reason phrase for 304 is looked up once, when the class loads.
	 */
	public static final String notModifiedPhrase = StatusCodes.INSTANCE.getReasonPhrase(304);

	public NotModifiedResponse(HttpResponse response) throws ParseException {
		// Both helpers test the same status, so code and phrase stay paired; e.g. 200 becomes 304
		// with notModifiedPhrase, while 404 keeps 404 and its phrase.
		super(updatedStatusCode(response), updatedReasonPhrase(response), response.headers.toString(), response.getBytes2());
	}

	private static int updatedStatusCode(HttpResponse response) {

		int statusCode = response.statusLine.statusCode;

		if (statusCode == HttpURLConnection.HTTP_OK) {
			logger.debug(FormatHelper.builder("Updating status code from=").append(statusCode).append(" to=")
					.append(HttpURLConnection.HTTP_NOT_MODIFIED).toString());
			return HttpURLConnection.HTTP_NOT_MODIFIED;
		} else {
			return statusCode;
		}
	}

	private static String updatedReasonPhrase(HttpResponse response) {
		if (response.statusLine.statusCode == HttpURLConnection.HTTP_OK) {
			FormatHelper.logDebug(FormatHelper.builder("Updating reason phrase from=").append(response.statusLine.reasonPhrase)
					.append(" to="), notModifiedPhrase, logger);
			return notModifiedPhrase;
		} else {
			return response.statusLine.reasonPhrase;
		}
	}
}
