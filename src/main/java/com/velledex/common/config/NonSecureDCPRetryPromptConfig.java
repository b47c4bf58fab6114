/*
 * Pairs a list of request matchers with one prompt HTML config: a request that matches any matcher
 * gets the prompt, and the prompt config renders the response. Validation requires the prompt only
 * when matchers are configured.
 */
package com.velledex.common.config;

import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;

import java.text.ParseException;

/**
 * The configuration for the state and the prompting of the non-secure DCP retry functionality. User's choices made on the prompt will
 * be saved in the cookie using the cookie name provided in the prompt HTML config.
 */
public class NonSecureDCPRetryPromptConfig implements MoboConfigBase {

  private static final long serialVersionUID = 4754829975971250736L;

  private NonSecureDCPRetryPromptHtmlConfig promptHtml;

  private RequestMatcherConfig[] retryableRequests;

  public NonSecureDCPRetryPromptHtmlConfig getPromptHtml() {
    return promptHtml;
  }

  /**
   * Returns the shared promptHtml on the first matcher hit, else null; also null when either field
   * is unset. A null request passes null headers and body to each matcher.
   */
  public NonSecureDCPRetryPromptHtmlConfig getPromptHtmlForRequest(String url,
      HttpRequest request) {
    NonSecureDCPRetryPromptHtmlConfig promptHtmlToReturn = null;
    if (retryableRequests != null && promptHtml != null) {
      for (RequestMatcherConfig retryableRequest : retryableRequests) {
        if (retryableRequest.isMatch(true,
            url,
            request == null
                ? null
                : request.getHeaders(),
            request == null
                ? null
                : request.getBodyString())) {
          promptHtmlToReturn = promptHtml;
          break;
        }
      }
    }

    return promptHtmlToReturn;
  }

  public RequestMatcherConfig[] getRetryableRequests() {
    return retryableRequests;
  }

  public void setPromptHtml(NonSecureDCPRetryPromptHtmlConfig promptHtml) {
    this.promptHtml = promptHtml;
  }

  public void setRetryableRequests(RequestMatcherConfig[] retryableRequests) {
    // Stores a copy of the array, so later element replacements in the caller's array do not
    // change the matchers held here.
    this.retryableRequests = retryableRequests.clone();
  }

  @Override
  public void validate() {
    if (retryableRequests != null) {

      for (RequestMatcherConfig retryableRequest : retryableRequests) {
        retryableRequest.validate();
      }

      if (promptHtml == null) {
        throw new IllegalArgumentException("promptHtml must be configured");
      }

      promptHtml.validate();
    }
  }

  /**
   * Returns null when no prompt is configured; otherwise the prompt config renders the response.
   */
  public HttpResponse getPromptHtml(String domain, HttpRequest request) throws ParseException {
    if (promptHtml == null) {
      return null;
    }

    return promptHtml.getPromptHtml(domain, request);
  }
}
