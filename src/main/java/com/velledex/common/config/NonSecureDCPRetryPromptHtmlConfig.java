/*
 * Renders the non-secure retry prompt as a cached response, injecting a BYPASS_COOKIE variable
 * whose value is a cookie string built from the configured cookie name and the request's Host
 * header.
 */
package com.velledex.common.config;

import app.net.callbacks.Headers;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.traffic.NetUtils;
import com.velledex.common.config.WriteRequestConfig.ParsedRequestValue;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The configuration for the prompting of the non-secure DCP retry functionality. User's choices made on the prompt will be saved in the
 * cookie using the bypassCookieName member further down below.
 */
public class NonSecureDCPRetryPromptHtmlConfig extends CacheResponseConfig {

  private static final String BYPASS_COOKIE_VAR_NAME = "BYPASS_COOKIE";
  
  private static final long serialVersionUID = 13674189812428155L;
  private String bypassCookieName = "4CB1314A-52C7-43B8-9E97-DFBEA9EDB9AB";

  /**
   * Builds name=1, then appends ;domain=. plus the normalized Host when one is present; with name
   * abc and a Host that normalizes to example.com the value is abc=1;domain=.example.com, and
   * without a Host it is just abc=1.
   */
  private String makeCookieValue(HttpRequest request) {
    StringBuilder bypassCookieValueBuilder =
        new StringBuilder(bypassCookieName);
    bypassCookieValueBuilder.append("=1");
    String domain = request.headers.getFirstValue(Headers.HeaderName.HOST);
    if (domain != null) {
      domain = NetUtils.normalizeDomain(domain);
      bypassCookieValueBuilder.append(";domain=.").append(domain);
    }
    String bypassCookieValue = bypassCookieValueBuilder.toString();
    return bypassCookieValue;
  }

  /**
   * Produces a one-element array holding the BYPASS_COOKIE variable.
   */
  private ParsedRequestValue[] makeVars(String domain,
      HttpRequest request) {
    List<ParsedRequestValue> vars =
        new ArrayList<ParsedRequestValue>();
    String bypassCookieValue =
        makeCookieValue(request);
    vars.add(new ParsedRequestValue(BYPASS_COOKIE_VAR_NAME, bypassCookieValue));
    return vars.toArray(new ParsedRequestValue[0]);
  }

  public String getBypassCookieName() {
    return bypassCookieName;
  }

  /**
   * Variables are stored on this object through setVars before getResponse renders, so the order
   * of these two calls matters.
   */
  public HttpResponse getPromptHtml(String domain, HttpRequest request) throws ParseException {
    setVars(makeVars(domain, request));
    return getResponse(domain, request, 0);
  }

  public void setBypassCookieName(String bypassCookieName) {
    this.bypassCookieName = bypassCookieName;
  }
}
