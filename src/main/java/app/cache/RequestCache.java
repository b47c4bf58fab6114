package app.cache;

/**
 * Requests remembered for cached responses.
 */
public class RequestCache {

    /** One remembered request: its url and the hash code of its response. */
    public static class Entry {
        public final String requestUrl;
        /**
         * The hash code is kept as a String, not as an int.
         */
        public final String hashcode;

        public Entry(String requestUrl, String hashcode) {
            this.requestUrl = requestUrl;
            this.hashcode = hashcode;
        }
    }
}
