/*
 * Sits between a request/response exchange and two audiences. Each data chunk is forwarded to the
 * Observable observers as a TransferEvent. Header and body completion are passed to the single
 * ResponseCallback listener. Incoming bytes are parsed into a lazily created HttpResponse, with
 * responseState tracking the parse.
 */
package app.cache.forwarding;

import java.io.IOException;
import java.text.ParseException;
import java.util.Observable;

import app.logging.LoggerProvider;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.net.callbacks.ParseState;
import app.net.callbacks.ResponseCallback;

import org.slf4j.Logger;

/**
 *
 * Observes a http request and progress of the response, for notifying listeners.
 *
 */
public class RequestObservable extends Observable implements Exchange.ExchangeListener, ResponseCallback {

    public final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(this.getClass().getSimpleName());
    public HttpRequest request;
    public HttpResponse response;
    public ResponseCallback listener;
    public ParseState responseState = new ParseState();

    public RequestObservable(HttpRequest request, ResponseCallback listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void onRetry(int direction) {
        // A retry sends one event with the retry flag set and no request, response or buffer. It
        // then drops every observer, so later data reaches no one until observers are added again.
        setChanged();
        notifyObservers(new TransferObserver.TransferEvent(direction, null, null, null, true));
        deleteObservers();
    }

    @Override
    public void onHeadersComplete(HttpResponse response) {
        if (listener != null) listener.onHeadersComplete(response);
    }

    @Override
    public boolean hasMore() {
        // More data is wanted only while at least one observer remains.
        return hasListeners();
    }

    @Override
    public void onBodyComplete(HttpResponse response, int bytesSent) {
        // The byte count passed on comes from responseState.bytesRead, not from the bytesSent
        // argument.
        if (listener != null) listener.onBodyComplete(response, responseState.bytesRead);
    }

    @Override
    public void onData(int direction, SslBufferStream buffer) throws IOException, ParseException {
        if (response == null) response = new HttpResponse();
        // Parsing is fed only while a request is set and the response's lineComplete flag is
        // false.
        if (request != null && !response.lineComplete) response.addIncrementalData(buffer.toInputStream(), responseState,
                LOG, null, this);
        // Each chunk is forwarded to observers whether or not it was parsed.
        notifyListeners(direction, buffer);
    }

    public boolean hasListeners() {
        return countObservers() > 0;
    }

    public void notifyListeners(int direction, SslBufferStream buffer) {
        setChanged();
        notifyObservers(new TransferObserver.TransferEvent(direction, request, response, buffer, false));
    }
}
