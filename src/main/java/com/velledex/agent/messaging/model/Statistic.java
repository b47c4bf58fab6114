/*
 * Records one timed measurement. begin and end stamp wall-clock milliseconds, getDurationMillis
 * subtracts the two, and addStatValue collects named string values in a map created on first use.
 * The class is Serializable, so a filled-in statistic can be stored or sent as is. StatisticResult
 * groups several of them in a list.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Statistic implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The single place where the clock is read; both begin and end go through it.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private Long endTimeMillis;

    private Long startTimeMillis;

    /**
     * Stays null until the first addStatValue or setStatValueMap, so a statistic with no values
     * carries no map.
     */
    private Map<String, String> statValueMap = null;


    public void addStatValue(final String aName, final String aValue) {
        if (statValueMap == null) {
            statValueMap = new HashMap<String, String>();
        }
        // Adding the same name twice keeps only the last value.
        statValueMap.put(aName, aValue);
    }


    public void begin() {
        startTimeMillis = currentTimeMillis();
    }


    public void end() {

        endTimeMillis = currentTimeMillis();
    }


    /**
     * Returns null unless both stamps are set. For example, a start of 1000 and an end of 1750
     * give 750; calling end before begin gives a negative result.
     */
    public Long getDurationMillis() {
        if (startTimeMillis != null && endTimeMillis != null) {
            return endTimeMillis - startTimeMillis;
        }
        else {
            return null;
        }
    }


    public Long getEndTimeMillis() {
        return endTimeMillis;
    }


    /**
     * The time that this statistic started
     */
    public Long getStartTimeMillis() {
        return startTimeMillis;
    }


    /**
     * The value map for a single statistic
     *
     * @return Map<String, String>
     */
    public Map<String, String> getStatValueMap() {
        // When no map exists, a new empty one is returned but not stored, so entries put into it
        // are lost; add values through addStatValue instead.
        if (statValueMap == null) {
            return (new HashMap<String, String>());
        }
        return statValueMap;
    }


    public void setEndTimeMillis(final Long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }


    /**
     * The time that this statistic started
     */
    public void setStartTimeMillis(final Long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }


    public void setStatValueMap(final Map<String, String> statValueMap) {
        this.statValueMap = statValueMap;
    }


}
