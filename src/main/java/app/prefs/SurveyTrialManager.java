/*
 * Drives survey-based trial phases read from the global config. It picks the current phase, the
 * survey to show and the next reminder, and records completed surveys by phase name in the
 * SURVEY_COMPLETED string set. Every phase loop goes through getPhases2, which returns null when
 * the trial is disabled, so each caller checks for null first. isSurveyDone is the shared filter,
 * and an empty survey URL counts as done. Completing a survey and updating the config both end in
 * scheduleNextReminder, which hands the earliest pending phase's survey to the reminder listener.
 */
package app.prefs;

import app.cache.error.WrappedException;
import app.cache.usage.ProblemReportBackend;
import app.cache.manager.ProblemReportSender;
import app.logging.LoggerProvider;
import f.g.q.j.session.SessionManager;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class SurveyTrialManager implements TrialManager {

	public final TrialEventListener reminders;
	public final SessionManager reporter;
	public PreferencesApi prefs = null;
	public final ProblemReportBackend events;

	public static final Logger log = LoggerProvider.INSTANCE.loggerFactory
			.getLogger(SurveyTrialManager.class.getSimpleName());

	public SurveyTrialManager(PreferencesApi prefs, TrialEventListener reminders, SessionManager reporter, ProblemReportBackend events) {
		this.prefs = prefs;
		this.reminders = reminders;
		this.reporter = reporter;
		this.events = events;
	}

	/**
	 * Picks the phase with the latest start that is strictly in the past: starts at 100, 200 and
	 * 300 with now at 250 yield the 200 phase. When two starts are equal, the earlier one in array
	 * order is kept. Returns null when the trial is disabled or nothing has started.
	 */
	@Override
	public TrialPhaseConfig getCurrentPhase()
	{
		TrialPhaseConfig currentPhase = null;
		TrialPhaseConfig[] phases = getPhases2();
		if (phases != null) {
			final long now = System.currentTimeMillis();
			for (TrialPhaseConfig phase : phases)
			{
				if (now > phase.getStartAtMillis() && (currentPhase == null || phase.getStartAtMillis() > currentPhase.getStartAtMillis()))
				{
					currentPhase = phase;
				}
			}
		}

		return currentPhase;
	}

	@Override
	public boolean isTrialEnabled()
	{
		return getTrialConfig().isEnabled();
	}

	@Override
	public TrialConfig getTrialConfig()
	{
		return MoboConfigInstance.get().getGlobal().getTrial();
	}

	/**
	 * Chooses, among started phases with an unfinished survey, the one with the earliest start.
	 * Notification-driven reminders qualify only when showSurvey is true; a skipped phase does not
	 * block later ones, because surveyToShow is left unchanged.
	 */
	@Override
	public TrialPhaseConfig findSurveyToShow(boolean showSurvey)
	{
		log.warn("Survey: getSurvey request with showSurvey: {}", showSurvey);
		TrialPhaseConfig surveyToShow = null;

		TrialPhaseConfig[] phases = getPhases2();
		if (phases != null) {
			final long now = System.currentTimeMillis();
			for (TrialPhaseConfig phase : phases) {
				if ((!phase.getSurvey().getUrl().isEmpty()) &&
						(now > phase.getStartAtMillis()) &&
						(!isSurveyDone(phase)))
				{
					if (surveyToShow == null || phase.getStartAtMillis() < surveyToShow.getStartAtMillis())
					{
						// notification-driven reminders are only returned when showSurvey is set
						boolean canReturn = !phase.getSurvey().getReminder().isNotificationDriven() ||
								showSurvey;

						if (canReturn)
						{
							surveyToShow = phase;
							log.warn("Survey: getSurvey request returning: {}", surveyToShow);
						}
					}
				}
			}
		}

		return surveyToShow;
	}

	/**
	 * Asks the listener only for unfinished surveys whose reminder is enabled and alert-driven;
	 * any missing survey or reminder config yields false.
	 */
	@Override
	public boolean hasAlertReminder(TrialPhaseConfig survey) {

		if (!isSurveyDone(survey))
		{
			SurveyConfig surveyC = survey.getSurvey();
			if (surveyC != null) {
				ReminderConfig reminder = surveyC.getReminder();
				if (reminder != null) {
					if (reminder.isEnabled() &&
							reminder.isAlertDriven()) {
						return reminders.isSurveyDue(surveyC);
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns null, not an empty array, when the trial is disabled.
	 */
	public final TrialPhaseConfig[] getPhases2()
	{
		return isTrialEnabled() ? getTrialConfig().getPhases() : null;
	}

	/**
	 * Order matters at the end: the name is stored before scheduleNextReminder runs, so
	 * isSurveyDone already excludes this phase when the next reminder is chosen.
	 */
	@Override
	public void markSurveyCompleted(TrialPhaseConfig survey)
	{
		final Set<String> completedSurveys = prefs.getStringSet(PrefKey.SURVEY_COMPLETED);
		// The phase's reminder is shown on every call, even when the name was already recorded.
		reminders.showReminder(survey.getSurvey().getReminder());

		if (survey.getSurvey().isSendPROnCompletion()) {
			sendPr(survey.getSurvey().getPrDescription());
		}

		// No need to re set the current set of surveys completed.
		if (!completedSurveys.contains(survey.getName())) {
			// Writes a fresh set holding the stored names plus this one, instead of modifying the
			// set returned by getStringSet.
			Set<String> newCompletedList = new HashSet<String>();
			newCompletedList.addAll(prefs.getStringSet(PrefKey.SURVEY_COMPLETED));
			newCompletedList.add(survey.getName());
			prefs.setStringSet(PrefKey.SURVEY_COMPLETED, newCompletedList);
		}

		scheduleNextReminder();
	}

	/**
	 * Sends the report asynchronously with the current prefs, session manager and backend; the
	 * last two arguments are passed as null.
	 */
	@Override
	public void sendPr(String description)
	{
		log.warn("Trial: sendPR with desc: {}", description);
		ProblemReportSender.sendReportAsync(description, prefs, reporter, events, null, null);
	}


	/**
	 * The incoming config is used only to log its phase count against the live instance's;
	 * rescheduling always reads the live config.
	 */
	@Override
	public void onConfigUpdated(MoboConfig config)
	{
		log.warn("Trial: config update detected");
		int previousPhaseCount = config.getGlobal().getTrial().getPhases().length;
		int currentPhaseCount = MoboConfigInstance.get().getGlobal().getTrial().getPhases().length;
		log.warn("Trial: previous trial phase count: {} current: {}",
				previousPhaseCount, currentPhaseCount);

		scheduleNextReminder();
	}

	/**
	 * An end time of 0 means no end, so such a trial never expires. With end 1000 and now 1001,
	 * the result is true only while the trial is enabled.
	 */
	@Override
	public boolean isTrialExpired()
	{
		boolean enabled = isTrialEnabled();
		long end = getTrialConfig().getEndAtMillis();
		long now = System.currentTimeMillis();

		return enabled && (end != 0) && now > end;
	}



	/**
	 * This will go through and see if there are any current trial phases with
	 * reminders that apply to install.
	 */
	@Override
	public void scheduleInstallReminder()
	{
		TrialPhaseConfig[] phases = getPhases2();
		if (phases != null) {
			boolean isInstallReminder = false;

			String surveyForReminder = "";

			// Checks to see if any survey is set with the delay install
			for (TrialPhaseConfig phase : phases) {
				// Finds the first unfinished phase with a positive install delay; its URL is kept
				// only for logging.
				if ((!isSurveyDone(phase)) &&
						(phase.getSurvey() != null) &&
						(phase.getSurvey().getDelayFromInstall() > 0)) {
					surveyForReminder = phase.getSurvey().getUrl();
					isInstallReminder = true;
					break;
				}
			}

			if (isInstallReminder) {
				log.warn("Survey: has install/upgrade reminder for survey: {}",
						surveyForReminder);
			}

			// Checks to see if there's a survey/reminder set for this
			boolean hasSetInstallReminder = false;
			// Only when no such phase exists, checks whether a reminder with an install delay is
			// already due; finished phases are included in this check.
			if (!isInstallReminder) {
				for (TrialPhaseConfig phase : phases)
				{
					if (phase.getSurvey().getDelayFromInstall() > 0 &&
							reminders.isReminderDue(phase.getSurvey().getReminder())) {
						log.warn("Survey: reminder already set for:  {}",
								phase.getSurvey().getReminder().getIdentifier());
						hasSetInstallReminder = true;
						break;
					}
				}

				if (hasSetInstallReminder) {
					log.warn("Survey: install/upgrade reminder already set: {}",
							surveyForReminder);
				}
			}

			// Either case applies the first phase in array order that has a positive install
			// delay, which may differ from the phase found above.
			if (isInstallReminder || hasSetInstallReminder) {
				for (TrialPhaseConfig phase : phases) {
					if (phase.getSurvey() != null) {
						if (phase.getSurvey().getDelayFromInstall() > 0) {
							reminders.applyTrialPhase(phase);
							break;
						}
					}
				}
			}

			// Runs whenever the trial has phases, even when no install reminder was applied.
			scheduleNextReminder();
		}
	}

	/**
	 * This schedules the list of reminders associated with a survey.
	 */
	public final void scheduleNextReminder()
	{
		TrialPhaseConfig[] phases = getPhases2();
		if (phases != null) {
			TrialPhaseConfig nextSurvey = null;
			// Keeps the unfinished phase with an enabled reminder and the earliest start; on equal
			// starts, the first in array order is kept.
			for (TrialPhaseConfig phase : phases) {
				if (!isSurveyDone(phase)) {
					if (phase.getSurvey().getReminder() != null)
					{
						if (phase.getSurvey().getReminder().isEnabled()) {
							if (nextSurvey == null || nextSurvey.getStartAtMillis() > phase.getStartAtMillis())
							{
								nextSurvey = phase;
							}
						}
					}
				}
			}

			if (nextSurvey != null) {
				log.warn("will attempt to schedule survey reminders for phase=" + nextSurvey.getName()); //$NON-NLS-1$
				reminders.showSurvey(nextSurvey.getSurvey());
			} else {
				log.warn("no survey reminders to schedule."); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Substitutes the AOID preference into the URL. Every %%AOID%% placeholder is replaced, and a
	 * URL ending in aoid= gets the value appended, so s?aoid= with AOID 42 becomes s?aoid=42.
	 */
	@Override
	public String buildSurveyUrl(String url) throws WrappedException
	{
		if (url == null)
		{
			log.error("Survey: cannot create survey url from null input url.");
			throw new WrappedException("Survey: cannot create survey url from null input url.");
		}
		final Long aoid = prefs.getLong(PrefKey.AOID);
		// -1 is treated as having no AOID, so no URL is built and WrappedException is thrown.
		if (aoid == -1) {
			String err = "Survey: cannot create survey url because aoid=" + aoid;
	        log.error(err);
			throw new WrappedException(err);
		}

		String theUrl = url.replaceAll("%%AOID%%", String.valueOf(aoid));
		if (theUrl.endsWith("aoid="))
		{
			theUrl += aoid;
		}
		log.warn("Survey: url: {}, aoid: {}", theUrl, aoid);
		return theUrl;
	}

	/**
	 * A substring test: any URL containing the completion URL counts, and an empty completion URL
	 * matches every URL.
	 */
	@Override
	public boolean isSurveyCompleteUrl(TrialPhaseConfig survey, String url) {
		if (url.contains(survey.getSurvey().getCompletionUrl())) {
			log.warn("survey: complete {}", url);
			return true;
		}
		return false;
	}

	/**
	 * Null phases and phases with an empty survey URL count as done, which keeps survey-less
	 * phases out of every selection loop. Otherwise completion is looked up by name, so phases
	 * sharing a name share completion.
	 */
	@Override
	public boolean isSurveyDone(TrialPhaseConfig survey) {
		if ((survey == null) || (survey.getSurvey().getUrl().isEmpty()) ) {
			return true;
		}
		final Set<String> completedSurveys = prefs.getStringSet(PrefKey.SURVEY_COMPLETED);
		return completedSurveys.contains(survey.getName());
	}

	/**
	 * Matches names case-insensitively; with duplicate names the last match in array order wins.
	 * Returns null when the trial is disabled or no name matches.
	 */
	@Override
	public TrialPhaseConfig findPhaseByName(String name)
	{
		TrialPhaseConfig phase = null;
		TrialPhaseConfig[] phases = getPhases2();
		if (phases != null) {
			for (TrialPhaseConfig p : phases) {
				if (p.getName().equalsIgnoreCase(name)) {
					phase = p;
				}
			}
		}
		return phase;
	}
}
