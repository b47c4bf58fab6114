package app.prefs;

import org.slf4j.Logger;

import app.logging.LoggerProvider;
import f.e.a.d.d.o.r.b;

/**
 * Policy for deciding if a prompt notification should be displayed to the user.
 *
 *
 */
public class PromptPolicy {

	/** Logger instance */
	public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(PromptPolicy.class.getSimpleName());

	/**
	 * Determines if a prompt notification should be displayed for the specified preference key. It checks whether the
	 * given interval has elapsed since the time stored under the key. Additionally it checks for the
	 * {@link PrefKey#UNLICENSED_PROMPT_TEST} to enable test mode and shows prompt notifications after 60 seconds of the last prompt.
	 *
	 * @param preferences
	 *          preferences
	 * @param promptKey
	 *          prompt key
	 * @param interval
	 *          interval that must have elapsed since the last prompt
	 * @return true if user should see prompt notification for the specified preference
	 */
	public static boolean shouldPrompt(final PreferencesApi preferences, final PrefKey promptKey, final long interval) {
		boolean shouldPrompt = false;

		// The value stored under the key is treated as a time in epoch milliseconds.
		long timeSinceLastPrompt = preferences.getLong(promptKey);
		// The stored time and the current time are both put through b.U before their difference is
		// compared with interval, so interval is in the units b.U produces.
		long timeSinceLastPromptInDays = b.U(preferences.getLong(promptKey));
		long howManyDays = b.U(System.currentTimeMillis()) - timeSinceLastPromptInDays;
		if (howManyDays >= interval) {
			LOG.warn("Need to prompt for: {}", promptKey.key);
			shouldPrompt = true;
		} else if (preferences.getBoolean(PrefKey.UNLICENSED_PROMPT_TEST) && (System.currentTimeMillis() - timeSinceLastPrompt) >= 60000) {
			LOG.warn("Need to prompt for purchase testing");
			shouldPrompt = true;
		} else {
			LOG.debug("No need to prompt for: {}", promptKey.key);
		}
		return shouldPrompt;
	}
}
