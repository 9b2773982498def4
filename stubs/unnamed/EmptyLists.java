// Stand-in for the Kotlin standard library's empty list, as the compiled app ships it.
package unnamed;

import java.util.Collections;
import java.util.List;

public final class EmptyLists {
    public static final List INSTANCE = Collections.emptyList();
}
