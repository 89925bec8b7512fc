// Stand-in for the Kakao login SDK's adapter: hands the SDK its session and application configs.
package e.b.a;

public abstract class k {

    /** Session config. */
    public abstract j b();

    /** Application config. */
    public abstract g a();
}
