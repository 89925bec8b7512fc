// Stand-in for the Kakao SDK's user profile.
package com.kakao.usermgmt.response.model;

/**
 * This stub holds only an id and a nickname; the SDK's profile holds more fields.
 */
public class UserProfile {

    private final long id;
    private final String nickname;

    public UserProfile(long id, String nickname) {
        this.id = id;
        this.nickname = nickname;
    }

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    @Override
    public String toString() {
        return "UserProfile{id=" + id + ", nickname=" + nickname + "}";
    }
}
