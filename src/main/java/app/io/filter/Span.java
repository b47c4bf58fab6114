/*
 * Mutable pair of long positions, start and end, with no ordering enforced.
 */
package app.io.filter;

public class Span {

    public long start;
    public long end;
}
