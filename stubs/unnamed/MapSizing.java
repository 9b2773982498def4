// Stand-in for the Kotlin standard library's hash-map capacity rule, as the compiled app ships it.
package unnamed;

public final class MapSizing {
    /** The initial capacity of a hash map that holds n entries without rehashing. */
    public static int capacityFor(int n) {
        if (n < 3) {
            return n + 1;
        }
        return (int) Math.min(n / 0.75 + 1, Integer.MAX_VALUE);
    }
}
