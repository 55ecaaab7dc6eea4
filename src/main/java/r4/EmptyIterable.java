package r4;

import java.util.Collections;
import java.util.Iterator;

public final class EmptyIterable implements LazySequence {
    public static final EmptyIterable INSTANCE = new EmptyIterable();

    private EmptyIterable() {
    }

    @Override
    public Iterator iterator() {
        return Collections.emptyIterator();
    }
}
