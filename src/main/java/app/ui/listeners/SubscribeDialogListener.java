package app.ui.listeners;

/**
 * Interface definition for a subscription dialog.
 */
public interface SubscribeDialogListener
{
	/**
	 * Called when a subscribe button is clicked.
	 */
	void onSubscribeClicked();
	
	/**
	 * Called when the cancel button is clicked or the dialog is cancelled.
	 */
	void onCancelled();
	
	/**
	 * Called when the subscribe dialog is dismissed.
	 */
	void onDismissed();
}
