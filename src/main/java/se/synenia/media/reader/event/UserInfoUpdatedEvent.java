/*
 * Wraps the updated user object, which is exposed only through its getter.
 */
package se.synenia.media.reader.event;

import se.synenia.media.reader.model.User;

public class UserInfoUpdatedEvent {
    private User user;

    public UserInfoUpdatedEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
