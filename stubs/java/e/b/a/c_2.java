// Stand-in for the Kakao login SDK's approval type.
package e.b.a;

public enum c_2 {
    INDIVIDUAL
}
