// Stand-in for the index-based map IndexedSourceIterator walks: androidx.collection's
// SimpleArrayMap, served on Maven Central, does the work; its public size field, which the
// iterator reads, stays equal to size().
package unnamed;

import androidx.collection.SimpleArrayMap;

public class IndexedArrayMap extends SimpleArrayMap<Object, Object> {
    public int size;

    @Override
    public Object put(Object key, Object value) {
        Object previous = super.put(key, value);
        size = size();
        return previous;
    }

    @Override
    public Object removeAt(int index) {
        Object removed = super.removeAt(index);
        size = size();
        return removed;
    }

    @Override
    public void clear() {
        super.clear();
        size = 0;
    }
}
