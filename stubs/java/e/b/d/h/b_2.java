// Stand-in for the Kakao SDK's "request me" (user profile) callback.
package e.b.d.h;

public abstract class b_2 {

    /** The session is closed. */
    public abstract void j(e.b.c.c_2 error);

    /** The profile of the signed-in user. */
    public abstract void g(e.b.d.j.a_2 profile);

    /** The request failed. */
    public abstract void e(e.b.c.c_2 error);
}
