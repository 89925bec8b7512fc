// Stand-in for the Kakao SDK's logout callback.
package e.b.d.h;

public abstract class a_2 {

    /** Logged out. */
    public abstract void k();
}
