// Stand-in for the Kakao SDK's error result.
package e.b.c;

public class c_2 {

    private final String message;

    public c_2(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        return String.valueOf(message);
    }
}
