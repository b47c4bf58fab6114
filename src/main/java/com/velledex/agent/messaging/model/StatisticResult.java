/*
 * Bundles the statistics gathered for one source, identified by a URL, with an optional account
 * statistic and a key type string. The list starts empty, and callers can add to it through
 * getStatisticList. accountStat and statKeyType stay null until set.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.LinkedList;

public class StatisticResult implements Serializable {

    private static final long serialVersionUID = -8446439395602832240L;

    private String url;

    private AccountStat accountStat = null;

    private String statKeyType = null;

    private LinkedList<Statistic> statisticList = new LinkedList<Statistic>();


    public AccountStat getAccountStat() {
        return accountStat;
    }


    public String getStatKeyType() {
        return statKeyType;
    }


    /**
     * @return - returns a list of Statistic
     */
    public LinkedList<Statistic> getStatisticList() {
        // Returns the live list, not a copy, so additions made through it change this result.
        return statisticList;
    }


    public String getUrl() {
        return url;
    }


    public void setAccountStat(final AccountStat accountStat) {
        this.accountStat = accountStat;
    }


    public void setStatKeyType(final String statKeyType) {
        this.statKeyType = statKeyType;
    }


    /**
     * A null argument replaces the list, after which getStatisticList returns null.
     */
    public void setStatisticList(final LinkedList<Statistic> statisticList) {
        this.statisticList = statisticList;
    }


    public void setUrl(final String url) {
        this.url = url;
    }

}
