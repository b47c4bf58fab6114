/*
 * Declares no members; classes implement it only to carry the type.
 */
package app.cache.forwarding;

public interface Tag {
}
