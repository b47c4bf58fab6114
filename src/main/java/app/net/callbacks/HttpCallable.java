/*
 * Empty interface that HttpCall implements; it declares no methods.
 */
package app.net.callbacks;

public interface HttpCallable {
}
