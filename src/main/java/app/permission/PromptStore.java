/*
 * Empty class, held as a single shared instance by StoreHolder.
 */
package app.permission;

public class PromptStore {
}
