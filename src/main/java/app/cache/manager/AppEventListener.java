/*
 * Receives ConnectionTypeHolder events from a Guava EventBus through the final onEvent and passes
 * each one to the handleEvent that subclasses must implement.
 */
package app.cache.manager;

import app.prefs.ConnectionTypeHolder;

import com.google.common.eventbus.Subscribe;

public abstract class AppEventListener {
	@Subscribe
	public final void onEvent(final ConnectionTypeHolder connectiontypeholder) {
		handleEvent(connectiontypeholder);
	}

	public abstract void handleEvent(final ConnectionTypeHolder connectiontypeholder);
}
