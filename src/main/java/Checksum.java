/**
 * Check value appended to the score SMS, so that the receiving end can tell
 * a real score from a typed one.
 */
public final class Checksum {

    public static int checksum(String message) {
        int sum = 0;
        for (int i = 0; i < message.length(); i++) {
            sum = (sum * 31 + message.charAt(i)) % 10007;
        }
        return sum;
    }
}
