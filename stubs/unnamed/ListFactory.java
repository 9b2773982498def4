// Stand-in for the Kotlin standard library's listOf, as the compiled app ships it.
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListFactory {
    public static List listOf(Object[] elements) {
        return Arrays.asList(elements);
    }
}
