/*
 * Handles a SKU details reply by reading freeTrialPeriod from the first SkuDetails entry's JSON,
 * converting it to milliseconds and writing it to the product's trialPeriodMs. A failed reply, or
 * a null or empty list, leaves trialPeriodMs as it was. On every path that returns normally it
 * then notifies the shared lock, so a thread waiting on it can go on.
 */
package app.billing2;

import app.license.License;
import app.util.StringUtils;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;
import java.util.Objects;

public final class FreeTrialListener implements SkuDetailsResponseListener {

    public final GooglePlayBillingProvider provider;
    /**
     * Monitor shared with the caller; notify wakes one thread blocked in wait on this object.
     */
    public final Object lock;
    public final License product;

    public FreeTrialListener(final GooglePlayBillingProvider provider, final License product, final Object lock) {
        this.provider = provider;
        this.product = product;
        this.lock = lock;
    }

    @Override
    public final void onSkuDetailsResponse(final BillingResult billingResult, final List list) {
        Objects.requireNonNull(provider);
        final int responseCode = billingResult.a;
        GooglePlayBillingProvider.LOGGER.warn(
                "GooglePlayBillingProvider.onSkuDetailsResponse() responseCode: {}, skuDetailsList null: {}",
                responseCode,
                list == null
        );
        if (responseCode == 0 && list != null && list.size() > 0) {
            final String freeTrialPeriod = ((SkuDetails)list.get(0)).b.optString("freeTrialPeriod");
            // ISO-8601 period such as P3D or P1W; only day and week units are converted
            long trialMillis;
            if (!StringUtils.isEmpty(freeTrialPeriod) && freeTrialPeriod.charAt(0) == 'P') {
                final char unit = freeTrialPeriod.charAt(freeTrialPeriod.length() - 1);
                // The digits between 'P' and the unit letter. For P3D this is 3, giving 3 *
                // 86400000 = 259200000 ms, and P1W gives 604800000 ms, or seven days.
                final int number = Integer.parseInt(freeTrialPeriod.substring(1, freeTrialPeriod.length() - 1));
                GooglePlayBillingProvider.LOGGER.error("GooglePlayBillingProvider.getIso8601InMillis() first: " + 'P' + ", unit: " + unit + ", number: " + number);
                if (unit != 'D') {
                    if (unit != 'W') {
                        // Any other unit, such as M in P1M, yields 0.
                        trialMillis = 0L;
                    }
                    else {
                        trialMillis = 604800000L * number;
                    }
                }
                else {
                    trialMillis = 86400000L * number;
                }
            }
            else {
                // An empty value, or one not starting with P, also stores 0, so a product without
                // a trial ends with trialPeriodMs 0.
                trialMillis = 0L;
            }
            product.trialPeriodMs = trialMillis;
            GooglePlayBillingProvider.LOGGER.warn("GooglePlayBillingProvider.onSkuDetailsResponse() freeTrialPeriod: " + trialMillis);
        }
        else {
            GooglePlayBillingProvider.LOGGER.error("GooglePlayBillingProvider.onSkuDetailsResponse() error, so returning 0");
        }
        synchronized (this.lock) {
            this.lock.notify();
        }
    }
}
