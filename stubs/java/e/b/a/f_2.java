// Stand-in for the Kakao login SDK's auth type.
package e.b.a;

public enum f_2 {
    KAKAO_LOGIN_ALL
}
