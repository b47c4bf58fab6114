/*
 * Describes one exception pattern treated as a sign of blocked traffic: an optional simple class
 * name, an optional regex over the whole message, and whether the rule applies only to tunneled
 * traffic. The argument constructor or validate compiles the regex into a pattern. The setters
 * only store values, so validate must run after setExceptionMessageRegEx for a new regex to take
 * effect.
 */
package com.velledex.common.config;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class BlockedTrafficExceptionConfig implements MoboConfigBase {

    private boolean tunneledTrafficOnly = true;
    private String exceptionType;
    private String exceptionMessageRegEx;

    private Pattern exceptionMessagePattern;

    /**
     * Leaves type and regex null, so the rule matches any exception, but only for tunneled
     * traffic.
     */
    public BlockedTrafficExceptionConfig() {
        // default constructor
    }

    /**
     * @param tunneledTrafficOnly Blocked only for tunneled traffic, otherwise
     * for all traffic.
     * @param exceptionType Simple class name of the exception, for example
     * SocketTimeoutException; null means all Exception types.
     * @param regEx Regular expression for the exception message
     * @throws java.util.regex.PatternSyntaxException
     */
    public BlockedTrafficExceptionConfig(boolean tunneledTrafficOnly, String exceptionType, String regEx) throws PatternSyntaxException {
        this.tunneledTrafficOnly = tunneledTrafficOnly;
        this.exceptionType = exceptionType;
        this.exceptionMessageRegEx = regEx;
        setExceptionMessagePattern();
    }

    /**
     * Class names are compared exactly, so a rule for IOException does not match its subclass
     * SocketTimeoutException. The regex must match the whole message, and an exception with a null
     * message fails whenever a pattern is set.
     */
    private boolean isExceptionMatch(Exception e) {
        if (e == null) {
            return false;
        }
        if (exceptionType != null && !e.getClass().getSimpleName().equals(exceptionType)) {
            return false;
        }
        return exceptionMessagePattern == null
                || (e.getMessage() != null && exceptionMessagePattern.matcher(e.getMessage()).matches());
    }

    /**
     * A null or empty regex leaves any earlier pattern in place.
     */
    private void setExceptionMessagePattern() throws PatternSyntaxException {
        if (exceptionMessageRegEx != null && !exceptionMessageRegEx.isEmpty()) {
            this.exceptionMessagePattern = Pattern.compile(exceptionMessageRegEx);
        }
    }

    public String getExceptionMessageRegEx() {
        return exceptionMessageRegEx;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    /**
     * Example: a tunneled-only rule called with isTunneledTraffic false returns false without
     * looking at the exception.
     */
    public boolean isBlocked(boolean isTunneledTraffic, Exception e) {
        return (!tunneledTrafficOnly || isTunneledTraffic) && isExceptionMatch(e);
    }

    public boolean isTunneledTrafficOnly() {
        return tunneledTrafficOnly;
    }

    public void setExceptionMessageRegEx(String exceptionMessageRegEx) {
        this.exceptionMessageRegEx = exceptionMessageRegEx;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public void setTunneledTrafficOnly(boolean tunneledTrafficOnly) {
        this.tunneledTrafficOnly = tunneledTrafficOnly;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        if (exceptionMessageRegEx != null) {
            try {
                setExceptionMessagePattern();
            } catch (PatternSyntaxException pse) {
                throw new IllegalArgumentException("Invalid regex: " + exceptionMessageRegEx);
            }
        }
    }

}
