/*
 * An interface that declares no members.
 */
package net.jalvovia.util;

public interface HttpBase {
}
