// Stand-in for the Kakao SDK's user management: answers from the current session, synchronously.
package e.b.d;

import e.b.a.p;
import e.b.d.h.a_2;
import e.b.d.h.b_2;
import e.b.d.h.c_2;

public class f_2 {

    private static final f_2 instance = new f_2();

    public static f_2 c() {
        return instance;
    }

    /** Requests the profile of the open user. */
    public void d(b_2 callback) {
        p session = p.w();
        e.b.d.j.a_2 profile = null;
        synchronized (session) {
            if (session.isOpened()) {
                profile = new e.b.d.j.a_2(session.getUserId(), session.getNickname());
            }
        }
        if (profile != null) {
            callback.g(profile);
        } else {
            callback.j(new e.b.c.c_2("session closed"));
        }
    }

    /** Logs out: closes the session. */
    public void e(a_2 callback) {
        p.w().close();
        callback.k();
    }

    /** Unlinks the open user: closes the session and reports the user's id. */
    public void f(c_2 callback) {
        p session = p.w();
        Long userId = null;
        synchronized (session) {
            if (session.isOpened()) {
                userId = session.getUserId();
                session.close();
            }
        }
        if (userId != null) {
            callback.g(userId);
        } else {
            callback.j(new e.b.c.c_2("session closed"));
        }
    }
}
