/*
 * Wraps HttpCall as an HttpCallable; the constructor passes its arguments unchanged to HttpCall,
 * which may throw MalformedURLException or ParseException.
 */
package net.jalvovia.message;

import app.net.callbacks.HttpCall;
import app.net.callbacks.HttpCallable;

import java.net.MalformedURLException;
import java.text.ParseException;

public class HttpMessage extends HttpCall implements HttpCallable {

	public HttpMessage(String method, String url, String userParams, byte[] bodyData) throws MalformedURLException, ParseException {
		super(method, url, userParams, bodyData);
	}

}
