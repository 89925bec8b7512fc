// Stand-in for the Kakao SDK's user profile.
package e.b.d.j;

public class a_2 {

    private final long id;
    private final String nickname;

    public a_2(long id, String nickname) {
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
