/*
 * Handles the subscription dialog callbacks for SubscriptionsActivity. A subscribe click closes
 * the dialog, marks that the user acted, and checks the licenses held by the product manager.
 * Exactly one license that is expired or cancelled leads to a purchase of the first stored
 * product. Every other case is reported back through onLicensesResolved as already owned or
 * unavailable. Cancelling closes the dialog and finishes the activity, while a dismiss is only
 * logged.
 */
package app.ui.listeners;

import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.common.config.MoboConfigInstance;

import agent.license.ProductManager;
import app.billing.fetch.BillingResponseResult;
import app.license.License;

import java.util.List;

/**
   Handles dialog button clicks by processing and validating the subscribe clicks.
 */
public class SubscriptionDialogHandler implements SubscribeDialogListener 
{
	public final SubscriptionsActivity activity;
	
	public SubscriptionDialogHandler(final SubscriptionsActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onSubscribeClicked()
	{
		if (activity.dialog != null) activity.dialog.dismiss();
		
		activity.hasClickedAction = true;
		
		// Kick off the subscription call
		ProductManager manager = activity.licenseManager;
		SubscriptionsActivity.log.info("Billing: subscribePremiumFeature");
		
    	List<License> licenses = manager.getLicensesForProducts();
        
    	// A null list or a count other than one, such as zero or two licenses, is reported as
    	// unavailable, and the list is passed on as it is, even when null.
    	if ((licenses != null) && (licenses.size() == 1))
    	{
            final License license = licenses.get(0);
            
            // A nonzero cancelledDate counts as cancelled. The purchase waits up to the purchase
            // timeout from the global billing config.
            if (license.isExpired() || (license.cancelledDate != 0))
            {
                SubscriptionsActivity.log.warn("Billing: attempting to purchase: {}", license.serviceId);
                manager.purchase((ProductForClient) manager.getProductsFromDb().get(0), license,
                    license.licenseType.toString(), ProductManager.getBillingCode(license),
                    activity, MoboConfigInstance.get().getGlobal().getBillingConfig().getPurchaseTimeoutMS());
            }
            else
            {
                SubscriptionsActivity.log.warn("Billing: attempting to repurchase license that is not expired and not cancelled.");
                // A single license that is still active and not cancelled is not bought again; it
                // is reported as already owned.
                activity.onLicensesResolved(BillingResponseResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, licenses);
            }
    	}
    	else
    	{
    		SubscriptionsActivity.log.error("Billing: ProductLicense count in DB !=1");
    		activity.onLicensesResolved(BillingResponseResult.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, licenses);
    	}
	}
	
	@Override
	public void onCancelled()
	{
		SubscriptionsActivity.log.warn("onSubButtonClicked: dismiss");
		activity.dialog.dismiss();
		activity.finish();
	}
	
	@Override
	public void onDismissed()
	{
		SubscriptionsActivity.log.warn("onDismissed");
	}
}
