/*
 * Sends the purchases gathered by BillingLicenseFetcher.getLicenses2 to the license message
 * service, running on the fetcher's executor rather than on the caller's thread. It takes the
 * owner's mmcCommunications client, logs each purchase, builds a parameter map, attaches the
 * purchases as a byte payload and sends a purchaseProduct message, logging an error when the send
 * returns null.
 */
package app.billing.fetch;

import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.model.Purchase;

import agent.license.message.LicenseMessageClient;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ReportPurchasesTask implements Runnable {
    public final BillingLicenseFetcher owner;
    /**
     * A raw list; run casts each element to Purchase, so any other element type fails there.
     */
    public final List                  purchases;

    public ReportPurchasesTask(BillingLicenseFetcher billingLicenseFetcher, List purchases) {
        this.owner = billingLicenseFetcher;
        this.purchases = purchases;
    }

    @Override
    public void run() {
        LicenseMessageClient messageClient = this.owner.mmcCommunications;
        List list = this.purchases;
        // With no client on the owner, this throws NullPointerException before anything is logged
        // or sent.
        Objects.requireNonNull(messageClient);
        LicenseMessageClient.logger.debug("reportPurchase()");
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Purchase next = (Purchase) it.next();
            LicenseMessageClient.logger.warn("Report Purchase: {}, expiration: {}", next.getLicenseId(), next.getExpirationDate());
        }
        // The same map instance is given to both attachPurchases and sendMessage.
        Map build = messageClient.paramBuilder.buildParamMap(messageClient.waitForGuid);
        byte[] attachPurchases = messageClient.attachPurchases(list, build);
        // When attachPurchases returns null, nothing is sent and no error is logged.
        if (attachPurchases != null) {
            if (messageClient.sendMessage(new ClientControlMessage[1], build, "purchaseProduct", attachPurchases, messageClient.settings, LicenseMessageClient.logger) == null) {
                LicenseMessageClient.logger.error("report purchases failed.");
            }
        }
    }
}
