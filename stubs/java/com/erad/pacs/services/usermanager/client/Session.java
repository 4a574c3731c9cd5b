// Stand-in for the sign-in service's session: the task daemon's own user with a fresh id.
package com.erad.pacs.services.usermanager.client;

/** Session of a signed-in user. */
public class Session {

    private final ProfileUser profileUser;
    private final String sessionId;

    public Session(String userId, String sessionId) {
        this.profileUser = new ProfileUser(userId);
        this.sessionId = sessionId;
    }

    public ProfileUser getProfileUser() {
        return profileUser;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The user of a session. */
    public static class ProfileUser {

        private final String userId;

        ProfileUser(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }
}
