/*
 * Walks an IndexedArrayMap by position, returning keys when kind is 0 and values for any other
 * kind, and can remove the element last returned. size is copied from the map when the iterator is
 * built and changes only through remove.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.Intrinsics;

public final class IndexedSourceIterator implements Iterator {
    public boolean canRemove;
    public int index;
    public int kind;
    public int size;
    public IndexedArrayMap source;

    public IndexedSourceIterator(IndexedArrayMap source, int kind) {
        this(source.size);
        this.kind = kind;
        this.source = source;
    }

    public IndexedSourceIterator(int size) {
        this.size = size;
    }

    @Override
    public final boolean hasNext() {
        return (index < size);
    }

    @Override
    public final Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        int current = index;
        Object element;
        switch (kind) {
            case 0:
                element = source.keyAt(current);
                break;
            default:
                element = source.valueAt(current);
                break;
        }
        index++;
        canRemove = true;
        return element;
    }

    @Override
    public final void remove() {
        // canRemove is set by next and cleared by remove, so calling remove twice without next
        // throws IllegalStateException.
        if (canRemove) {
            // After next returns position 2, index is 3; remove deletes position 2 and moves index
            // back to 2, so the next call reads position 2 again.
            int current = index - 1;
            index = current;
            source.removeAt(current);
            size--;
            canRemove = false;
        } else Intrinsics.throwIllegalState();
    }
}
