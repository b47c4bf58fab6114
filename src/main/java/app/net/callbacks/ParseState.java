package app.net.callbacks;

/**
 * Stores the state of an incremental Parse operation so that the parsing can be broken up and
 * completed across multiple calls.
 */
public class ParseState {

    public boolean complete = false; // True if parsing is complete
    /**
     * -1 means no Content-Length has been seen.
     */
    public int contentLength = -1; // Expected length of body
    public boolean chunked = false;
    public boolean keepAlive = true;
    public int chunkRemaining = -1;
    public int headerLength = 0;
    public int bodyOffset = 0;
    /**
     * null until decided; unboxing it while still null throws.
     */
    public Boolean expectContinue = null;

    public StringBuilder pendingData = null;
    public int bytesRead = 0;
    public int bytesExpected = 0;
}
