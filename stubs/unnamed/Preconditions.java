// Stand-in for the Kotlin standard library's require and check failures, as the compiled app
// ships them.
package unnamed;

public final class Preconditions {
    public static void illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void illegalState() {
        throw new IllegalStateException();
    }
}
