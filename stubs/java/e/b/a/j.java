// Stand-in for the Kakao login SDK's session config.
package e.b.a;

public interface j {

    f_2[] c();

    boolean a();

    boolean b();

    c_2 d();

    boolean e();
}
