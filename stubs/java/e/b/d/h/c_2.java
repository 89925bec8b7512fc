// Stand-in for the Kakao SDK's unlink callback.
package e.b.d.h;

public abstract class c_2 {

    /** The request failed. */
    public abstract void e(e.b.c.c_2 error);

    /** The user is not signed up. */
    public abstract void i();

    /** The session is closed. */
    public abstract void j(e.b.c.c_2 error);

    /** The user was unlinked. */
    public abstract void g(Long userId);
}
