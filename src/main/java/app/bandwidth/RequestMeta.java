/*
 * Carries a requested range's start and end offsets as final fields, taken from the constructor's
 * first two arguments.
 */
package app.bandwidth;

public class RequestMeta {
    public final int rangeEnd;
    public final int rangeStart;

    public RequestMeta(int start, int end, boolean contentRangeHeader, String acceptRangesHeader, String range, boolean rangeSupported) {
        rangeStart = start;
        rangeEnd = end;
        if (acceptRangesHeader != null) {
            try {
                Integer.parseInt(acceptRangesHeader);
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
