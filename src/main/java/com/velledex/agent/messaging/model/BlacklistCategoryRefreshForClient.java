/*
 * Serializable bean for one blacklist category: its name, display name, short description, a
 * ClientResult status and a list of blacklist file names. The setters store whatever they get
 * without checks, so any field may be null. The getters hand back the stored references, including
 * the list itself.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.List;

public class BlacklistCategoryRefreshForClient implements Serializable {

    private static final long serialVersionUID = 1L;
    private String categoryName;
    private String displayName;
    private String shortDescription;
    /**
     * The status for this category, drawn from ClientResult; it may be null when never set.
     */
    private ClientResult clientResult;
    private List<String> blacklistFilenames;

    public List<String> getBlacklistFilenames() {
        return blacklistFilenames;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public ClientResult getClientResult() {
        return clientResult;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setBlacklistFilenames(List<String> blacklistFilenames) {
        this.blacklistFilenames = blacklistFilenames;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setClientResult(ClientResult clientResult) {
        this.clientResult = clientResult;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    @Override
    public String toString() {
        // A missing clientResult prints as NULL, while a null list prints as null through string
        // concatenation.
        return "categoryName: " + categoryName + " displayName: " + displayName + " shortDescription: "
                + shortDescription + " clientResult: " + (clientResult == null ? "NULL" : clientResult.toString())
                + " blacklistFilenames: " + blacklistFilenames;
    }
}
