/*
 * A mutable holder for one purchase's token, SKU type and issue identifier, with a getter and
 * setter for each field. BillingManager stores an instance through Preferences.setCurrentPurchase
 * when a purchase flow returns a non-OK response.
 */
package se.synenia.media.reader.utils.billing;

import se.synenia.media.reader.model.IssueIdentifier;

public class BillingModel {

    private String         purchaseToken;
    private String         skuType;
    private IssueIdentifier issueIdentifier;

    /**
     * Every argument may be null. The failure path in BillingManager passes null for all three.
     */
    public BillingModel(String purchaseToken, String skuType, IssueIdentifier issueIdentifier) {
        this.purchaseToken  = purchaseToken;
        this.skuType         = skuType;
        this.issueIdentifier = issueIdentifier;
    }

    public IssueIdentifier getIssueIdentifier() {
        return issueIdentifier;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSkuType() {
        return skuType;
    }

    public void setIssueIdentifier(IssueIdentifier issueIdentifier) {
        this.issueIdentifier = issueIdentifier;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setSkuType(String skuType) {
        this.skuType = skuType;
    }
}
