/*
 * Posted on the EventBus after backend validation of a purchase, saying whether it passed.
 */
package se.synenia.media.reader.utils.billing;

public class PurchaseValidationEvent {
    private boolean success = false;

    public PurchaseValidationEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
