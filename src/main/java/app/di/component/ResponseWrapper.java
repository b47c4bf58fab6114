/*
 * Holds an OkHttp Response so it can be passed around as an HttpConnection.Marker.
 */
package app.di.component;

import app.net.api.HttpConnection;

import okhttp3.Response;

public final class ResponseWrapper implements HttpConnection.Marker {
  public final Response response;

  public ResponseWrapper(Response response) {
    this.response = response;
  }
}
