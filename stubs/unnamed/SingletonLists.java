// Stand-in for the Kotlin standard library's one-element listOf, as the compiled app ships it.
package unnamed;

import java.util.Collections;
import java.util.List;

public final class SingletonLists {
    public static List of(Object element) {
        return Collections.singletonList(element);
    }
}
