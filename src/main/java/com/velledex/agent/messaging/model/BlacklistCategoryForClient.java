package com.velledex.agent.messaging.model;

/**
 * A blacklist category as the management console lists it for a client.
 */
public class BlacklistCategoryForClient {
    /**
     * Null until setCategoryName is called.
     */
    private String categoryName;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
}
