package f4;

import java.util.Arrays;
import java.util.Iterator;

import r4.LazySequence;

/** The elements of an array as a sequence. */
public final class ArrayIterable implements LazySequence {
    public final int kind;
    public final Object[] array;

    public ArrayIterable(int kind, Object[] array) {
        this.kind = kind;
        this.array = array;
    }

    @Override
    public Iterator iterator() {
        return Arrays.asList(array).iterator();
    }
}
