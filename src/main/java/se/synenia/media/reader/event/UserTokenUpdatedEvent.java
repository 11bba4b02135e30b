/*
 * Wraps the new user token string for subscribers.
 */
package se.synenia.media.reader.event;

public class UserTokenUpdatedEvent {
    private String token;

    public UserTokenUpdatedEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
