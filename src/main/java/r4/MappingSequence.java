package r4;

import java.util.Iterator;
import java.util.function.Function;

/** The elements of a sequence, each passed through a function. */
public final class MappingSequence implements LazySequence {
    public final LazySequence source;
    public final Function transform;

    public MappingSequence(LazySequence source, Function transform) {
        this.source = source;
        this.transform = transform;
    }

    @Override
    public Iterator iterator() {
        Iterator elements = source.iterator();
        return new Iterator() {
            @Override
            public boolean hasNext() {
                return elements.hasNext();
            }

            @Override
            public Object next() {
                return transform.apply(elements.next());
            }
        };
    }
}
