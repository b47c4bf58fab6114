package app.net.callbacks;

public interface ResponseCallback {

    /**
     * Called when all of the headers have been read
     *
     * @param response the response object
     */
    public void onHeadersComplete(HttpResponse response);

    /**
     * Called when the body has been fully read
     *
     * @param response the response object
     * @param bytesRead total number of bytes that were read from the response
     */
    public void onBodyComplete(HttpResponse response, int bytesRead);
}
