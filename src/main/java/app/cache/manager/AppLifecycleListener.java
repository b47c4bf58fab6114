/*
 * Receives FlaggedValue events posted on a Guava EventBus and passes each one to the subclass's
 * handleEvent; onEvent is final, so subclasses cannot replace the subscription.
 */
package app.cache.manager;

import app.prefs.FlaggedValue;

import com.google.common.eventbus.Subscribe;

public abstract class AppLifecycleListener
{
	@Subscribe
	public final void onEvent(FlaggedValue event) {
		handleEvent(event);
	}

	public abstract void handleEvent(FlaggedValue event);
}
