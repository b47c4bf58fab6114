/*
 * Holds one product license as the client sees it and decides whether it has expired. It is built
 * either from a server ProductLicenseForClient record or empty, with only a grace period. The
 * record constructor copies most fields one-to-one, routes the expiration date through
 * setExpirationDate without touching the last-known date, and starts with no pending action.
 * isExpired extends the deadline by the grace period only for uncancelled subscriptions, and
 * toString renders every field, with dates formatted for logs.
 */
package app.license;

import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductLicenseForClient;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.logging.LoggerProvider;

import org.slf4j.Logger;

public class License implements Serializable {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(License.class.getSimpleName());

    /**
     * Action still owed for this license; each constant carries a fixed code from 0 to 3, and
     * toString prints that code.
     */
    public enum PendingAction {
        NOT_NEEDED(0),
        PURCHASE(1),
        EXPIRATION(2),
        UNSUBSCRIBE(3);

        public final int code;

        PendingAction(int code) {
            this.code = code;
        }
    }

    /**
     * Milliseconds an uncancelled subscription stays valid past its expiration date; fixed at
     * construction.
     */
    public final long gracePeriodMs;
    public String productId;
    public boolean availableForPurchase;
    public String licenseId;
    public LicenseType licenseType;
    public String licenseDuration;
    public String licenseName;
    public String shortDescription;
    public String longDescription;
    public String purchaseButtonTextInactive;
    public String purchaseButtonTextActive;
    public BigDecimal price;
    public int level;
    public int displaySequence;
    public boolean invisibleLicense;
    /**
     * Epoch milliseconds read by isExpired and toString; toString prints 0 as "No".
     */
    public long expirationDate;
    /**
     * 0 means not cancelled; any other value removes the grace period in isExpired.
     */
    public long cancelledDate;
    public Date createDate;
    public Date updateDate;
    public String msisdn;
    public String serviceId;
    public ProductBillingMethod billingMethod;
    public boolean resubscribed;
    public String promoText01;
    public boolean availableOnDevice;
    public long rowVersion;
    public long trialPeriodMs;
    public PendingAction pendingAction;
    /**
     * Only set when setExpirationDate is called with storeLast; the record constructor leaves it
     * at 0.
     */
    public long lastExpirationDate;
    public long resubscribeTime;

    public License(ProductLicenseForClient productLicenseForClient, long gracePeriodMs) {
        this.gracePeriodMs = gracePeriodMs;
        productLicenseForClient.getOid();
        this.productId = productLicenseForClient.getProductId();
        this.licenseId = productLicenseForClient.getLicenseId();
        this.licenseType = productLicenseForClient.getLicenseType();
        this.licenseDuration = productLicenseForClient.getLicenseDuration();
        this.licenseName = productLicenseForClient.getLicenseName();
        this.shortDescription = productLicenseForClient.getShortDescription();
        this.longDescription = productLicenseForClient.getLongDescription();
        this.purchaseButtonTextInactive = productLicenseForClient.getPurchaseButtonTextInactive();
        this.purchaseButtonTextActive = productLicenseForClient.getPurchaseButtonTextActive();
        this.price = productLicenseForClient.getProductPrice();
        this.level = productLicenseForClient.getLicenseLevel();
        this.availableForPurchase = productLicenseForClient.isAvailableForPurchase();
        // Passing false leaves lastExpirationDate alone, so it reflects only later stored updates.
        setExpirationDate(productLicenseForClient.getLicenseExpirationDate(), false);
        this.cancelledDate = productLicenseForClient.getCancelledDate();
        this.createDate = productLicenseForClient.getCreateDate();
        this.updateDate = productLicenseForClient.getUpdateDate();
        this.msisdn = productLicenseForClient.getMsisdn();
        this.serviceId = productLicenseForClient.getBokuServiceId();
        this.billingMethod = productLicenseForClient.getProductBillingMethod();
        this.resubscribed = productLicenseForClient.isResubscribed();
        this.promoText01 = productLicenseForClient.getPromoText01();
        this.displaySequence = productLicenseForClient.getDisplaySequence();
        this.invisibleLicense = productLicenseForClient.isInvisibleLicense();
        this.rowVersion = productLicenseForClient.getRowVersion();
        // A license loaded from a record starts with no pending action; the short constructor
        // leaves this null.
        this.pendingAction = PendingAction.NOT_NEEDED;
        this.lastExpirationDate = 0;

    }

    /**
     * Every field but the grace period stays at its default, and toString reads pendingAction,
     * createDate and updateDate, so those must be set before it is called.
     */
    public License(long gracePeriodMs) {
        this.gracePeriodMs=gracePeriodMs;
    }

    /**
     * Example: an uncancelled subscription with expirationDate 1000 and grace 500 has an adjusted
     * limit of 1500, so it reads expired only once the clock passes 1500; a cancelled one, or
     * another license type, expires after 1000. An expirationDate of 0 skips the adjustment and,
     * against any current clock, reads as expired.
     */
    public boolean isExpired() {
        long adjusted = expirationDate;
        if (expirationDate > 0) {
            // only subscriptions get grace period
            if (licenseType == LicenseType.SUBSCRIPTION && cancelledDate == 0) {
                adjusted += gracePeriodMs;
                LOG.warn("License: expirationDate: {} using gracePeriod: {}",expirationDate, adjusted);
            } else {
                LOG.warn("License: expirationDate: {} no grace period",expirationDate);
            }
        }

        return System.currentTimeMillis() > adjusted;
    }

    public void setExpirationDate(long expirationDate, boolean storeLast) {
        this.expirationDate = expirationDate;
        // With storeLast set, the same value also becomes lastExpirationDate.
        if (storeLast) {
            lastExpirationDate = expirationDate;
        }
    }

    @Override
    public String toString() {
        // A fresh formatter per call, since SimpleDateFormat keeps mutable state and is not
        // thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        // Unlike isExpired, a zero expiration or cancellation date is printed as "No" rather than
        // as a date.
        return "Product ID: "
                + productId
                + " availableForPurchase: "
                + availableForPurchase
                + " licenseId: "
                + licenseId
                + " licenseType: "
                + licenseType
                + " licenseDuration: "
                + licenseDuration
                + " licenseName: "
                + licenseName
                + " Price: "
                + price
                + " Level: "
                + level
                + " displaySequence: "
                + displaySequence
                + " licenseExpirationDate: "
                + (expirationDate == 0 ? "No" : dateFormat.format(new Date(expirationDate)))
                + " Cancelled: "
                + (cancelledDate != 0 ? dateFormat.format(new Date(cancelledDate)) : "No")
                + " createDate: "
                + dateFormat.format(createDate)
                + " updateDate: "
                + dateFormat.format(updateDate)
                + " msisdn: "
                + msisdn
                + " Service Id: "
                + serviceId
                + " shortDescription: "
                + shortDescription
                + " longDescription: "
                + longDescription
                + " purchaseButtonTextInactive: "
                + purchaseButtonTextInactive
                + " purchaseButtonTextActive: "
                + purchaseButtonTextActive
                + " promoText01: "
                + promoText01

                + " productBillingMethod: "
                + (billingMethod == null ? "null" : billingMethod.name())
                + ", isResubscribed: "
                + resubscribed
                + ", availableOnDevice: "
                + availableOnDevice
                + ", rowVersion: "
                + rowVersion
                + ", trialPeriodMS: "
                + trialPeriodMs
                + ", reportToMmc"
                + pendingAction.code
                + ", lastExpirationDate"
                + lastExpirationDate;
    }
}
