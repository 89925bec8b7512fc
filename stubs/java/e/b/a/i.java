// Stand-in for the Kakao login SDK's session callback.
package e.b.a;

public interface i {

    /** The session was opened. */
    void b();

    /** Opening the session failed. */
    void a(e.b.e.e.a_2 exception);
}
