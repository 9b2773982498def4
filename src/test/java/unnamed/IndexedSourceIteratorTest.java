/*
 * Checks an iterator over an indexed array map: it walks keys or values in index order, depending
 * on its second argument, and remove deletes from the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class IndexedSourceIteratorTest {
    private final IndexedArrayMap map = new IndexedArrayMap();

    {
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
    }

    private static List<Object> drain(IndexedSourceIterator iterator) {
        List<Object> elements = new ArrayList<>();
        iterator.forEachRemaining(elements::add);
        return elements;
    }

    @Test public void walksKeysAndValuesInIndexOrder() {
        // Selector 0 walks the keys and 1 walks the values.
        assertEquals(List.of("a", "b", "c"), drain(new IndexedSourceIterator(map, 0)));
        assertEquals(List.of(1, 2, 3), drain(new IndexedSourceIterator(map, 1)));
    }

    /**
     * Trace: next gives a and remove deletes it, so b moves to index 0 and next gives b. A second
     * remove without a next throws, and c remains.
     */
    @Test public void removeGivesTheElementThatMovedInOncePerNext() {
        IndexedSourceIterator iterator = new IndexedSourceIterator(map, 0);
        iterator.next();
        iterator.remove();
        assertEquals("b", iterator.next());
        iterator.remove();
        assertThrows(IllegalStateException.class, iterator::remove);
        assertEquals(List.of("c"), drain(iterator));
        assertFalse(map.containsKey("a"));
    }
}
