// Stand-in for the Kotlin standard library's Iterable.toList, as the compiled app ships it.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class Iterables {
    public static List toList(Iterable elements) {
        List list = new ArrayList();
        for (Object element : elements) {
            list.add(element);
        }
        return list;
    }
}
