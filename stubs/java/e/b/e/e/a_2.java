// Stand-in for the Kakao SDK's exception.
package e.b.e.e;

public class a_2 extends RuntimeException {

    public a_2(String message) {
        super(message);
    }
}
