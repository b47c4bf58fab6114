/*
 * Named set of int counters for attempts, failures, pending, success, cancel, retry, send and ack
 * events, plus a timestamp and an optional expiry. Each add method takes a signed delta and checks
 * through Diagnostics.assertWithMessage that the sum stays non-negative, then applies it. The set
 * methods overwrite values without that check. Getters and setters cover only some fields; the
 * rest are public and may be written directly.
 */
package app.cache.stats2;

import app.prefs.Diagnostics;

public class RetryCounters {
    public String name;
    public int attempts = 0;
    public int failures = 0;
    public int pendingCount = 0;
    public int successCount = 0;
    public int cancelCount = 0;
    public int retries = 0;
    public int sentCount = 0;
    public int ackCount = 0;

    public long timestamp = 0;
    public Long expiry;

    /**
     * Boxes the primitive timestamp, so the result is never null, even though expiry, also a Long,
     * may be.
     */
    public Long getTimestamp() {
        return timestamp;
    }

    public void setExpiry(Long expiry) {
        this.expiry = expiry;
    }

    /**
     * Overwrites attempts with no non-negative check, unlike addAttempts.
     */
    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setFailures(int failures) {
        this.failures = failures;
    }

    public int getFailures() {
        return this.failures;
    }

    public void addRetries(int retries) {
        // Example: retries 2 with delta -3 sums to -1, so the condition is false; with -2 the sum
        // is 0 and the condition holds. The sum is computed in int, so a very large positive delta
        // can wrap negative and also fail the condition.
        Diagnostics.assertWithMessage(this.retries + retries >= 0, "Decrement results in negative");
        this.retries += retries;
    }

    public void addSentCount(int sentCount) {
        Diagnostics.assertWithMessage(this.sentCount + sentCount >= 0, "Decrement results in negative");
        this.sentCount += sentCount;
    }

    public void addCancelCount(int cancelCount) {
        Diagnostics.assertWithMessage(this.cancelCount + cancelCount >= 0, "Decrement results in negative");
        this.cancelCount += cancelCount;
    }

    public void addPendingCount(int pendingCount) {
        Diagnostics.assertWithMessage(this.pendingCount + pendingCount >= 0, "Decrement results in negative");
        this.pendingCount += pendingCount;
    }

    public void addAttempts(int attempts) {
        Diagnostics.assertWithMessage(this.attempts + attempts >= 0, "Decrement results in negative");
        this.attempts += attempts;
    }

    public void addSuccessCount(int successCount) {
        Diagnostics.assertWithMessage(this.successCount + successCount >= 0, "Decrement results in negative");
        this.successCount += successCount;
    }

    public void addFailures(int failures) {
        Diagnostics.assertWithMessage(this.failures + failures >= 0, "Decrement results in negative");
        this.failures += failures;
    }

    public void addAckCount(int ackCount) {
        Diagnostics.assertWithMessage(this.ackCount + ackCount >= 0, "Decrement results in negative");
        this.ackCount += ackCount;
    }

}
