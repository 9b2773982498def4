// Stand-in for the Kotlin runtime's null-safe equality, as the compiled app ships it.
package unnamed;

import java.util.Objects;

public final class StringUtils {
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
