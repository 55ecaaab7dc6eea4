package r4;

import java.util.Iterator;
import java.util.function.Function;

/** The elements of a sequence for which the predicate answers keepWhen. */
public final class FilterSequence implements LazySequence {
    public final LazySequence source;
    public final boolean keepWhen;
    public final Function predicate;

    public FilterSequence(LazySequence source, boolean keepWhen, Function predicate) {
        this.source = source;
        this.keepWhen = keepWhen;
        this.predicate = predicate;
    }

    @Override
    public Iterator iterator() {
        return new SequenceIterator(this);
    }
}
