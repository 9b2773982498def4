// Stand-in for the index-based map the compiled app ships: androidx.collection's SimpleArrayMap,
// served on Maven Central, does the work.
package unnamed;

import androidx.collection.SimpleArrayMap;

public class SimpleIndexedMap extends SimpleArrayMap<Object, Object> {
}
