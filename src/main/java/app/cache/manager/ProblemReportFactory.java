/*
 * Supplies a ProblemReportSender; each call to create may build a new sender.
 */
package app.cache.manager;

public interface ProblemReportFactory
{
	ProblemReportSender create();
}
