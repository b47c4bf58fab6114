/*
 * Runs one problem-report task and always uploads a result for it. The result starts as a failure
 * with code FAILED. A settings load error ends the work early with code MISCONFIGURED; otherwise
 * the account and preferences managers are fetched and sendProblemReport runs, marking the result
 * OK on success. The finally block adds the duration and hands the result to AgentLogPoster, after
 * the early return too.
 */
package app.cache.manager;

import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;

import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import app.prefs.PrefKey;

/**
 * Task that triggers sending user logs. 
 *
 */
public class ProblemReportTask implements Runnable {

    public final ProblemReportCheck owner;
    public final String agentGuid;
    public final String taskType;
    public final AgentUtilTask task;
    public final AgentPluginSetting setting;
    public final String arguments;

    public ProblemReportTask(final ProblemReportCheck owner, final String agentGuid, final String taskType, 
    		final AgentUtilTask task,
    		final AgentPluginSetting setting, final String arguments) {
    	this.owner = owner;
        this.agentGuid = agentGuid;
        this.taskType = taskType;
        this.task = task;
        this.setting = setting;
        this.arguments = arguments;
    }

    @Override
    public void run() {
        ProblemReportCheck.log.info("Sending Problem Report...");

        // Used both as the result's timestamp and as the base for the duration set in finally; for
        // example, a start at 1000 and an end at 1250 records 250.
        final long startTime = System.currentTimeMillis();
        final AgentUtilTaskResult result = new AgentUtilTaskResult();
        result.setAgentGuid(agentGuid);
        result.setTaskType(taskType);
        result.setSuccessFlag(false);
        result.setResultCode("FAILED");
        result.setTransactionId(task.getTransactionId());
        result.setDateTimeMillis(startTime);

        AccountManager accountMgr = null;
        PreferencesManager prefMgr = null;
        try {
        	try {
            	// Loads the setting's properties into the owner first, so an invalid map stops the
            	// task before any report is sent.
            	ProblemReportCheck.loadOptions(owner, setting.getPropertyMap());
        		
        	} catch (RuntimeException e) {
        		final String errorMessage = "Task misconfigured: " + e.getMessage();
                result.setExceptionMessage(e.getMessage());
                result.setResultCode("MISCONFIGURED");
                ProblemReportCheck.log.info(errorMessage, e);
                // Returning here still runs finally, so a MISCONFIGURED result is uploaded.
                return;
        	}

        	try {
	        	// A failure here is only recorded; the report is still attempted with whichever
	        	// manager stayed null.
	        	accountMgr = owner.mmcClient.getAccountManager();
	        	prefMgr = owner.mmcClient.getPreferencesManager();

	        } catch (RuntimeException e) {
	            result.setExceptionMessage(e.getMessage());
	            ProblemReportCheck.log.warn("Error processing task [" + taskType + "]: " + e.getMessage(), e);
	        } catch (Exception e) {
	            result.setExceptionMessage(e.getMessage());
	            ProblemReportCheck.log.warn("Error processing task [" + taskType + "]: " + e.getMessage(), e);
	        }

	        try {
	            // If this also fails, its exception message replaces any message recorded by the
	            // manager lookup.
	            ProblemReportCheck.sendProblemReport(owner.mmcClient, accountMgr, prefMgr, agentGuid, arguments, ProblemReportCheck.log, 
	            		owner.settings, owner.messageParser, owner.agentSupport, owner.pendingReport, owner.reportSender);

	            // success
	            result.setResultData(null);
	            result.setResultCode("OK");
	            result.setSuccessFlag(true);
	            
	        } catch (RuntimeException e) {
	            result.setExceptionMessage(e.getMessage());
	            ProblemReportCheck.log.warn("Error processing task [" + taskType + "]: " + e.getMessage(), e);

	        } catch (Exception e) {
	            result.setExceptionMessage(e.getMessage());
	            ProblemReportCheck.log.warn("Error processing task [" + taskType + "]: " + e.getMessage(), e);
	        }

        } finally {
            result.setDuration(System.currentTimeMillis() - startTime);
            // The GUID sent with the upload is read from settings, not taken from the agentGuid
            // the task was built with.
            final String storedAgentGuid = owner.settings.getString(PrefKey.MMC_AGENT_GUID);
            AgentLogPoster.uploadLogs(owner.mmcClient, prefMgr, owner.settings, result,
                    storedAgentGuid, owner.settings.getString(PrefKey.MMC_ADDRESS), ProblemReportCheck.log, owner.messageParser);
        }
    }
}
