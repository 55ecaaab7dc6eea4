package r4;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks a FilterSequence, asking its predicate about each element of the source in turn. */
public final class SequenceIterator implements Iterator {
    private final FilterSequence sequence;
    private final Iterator source;
    private Object next;
    private boolean hasNext;

    public SequenceIterator(FilterSequence sequence) {
        this.sequence = sequence;
        this.source = sequence.source.iterator();
    }

    @Override
    public boolean hasNext() {
        while (!hasNext && source.hasNext()) {
            Object candidate = source.next();
            if (Boolean.valueOf(sequence.keepWhen).equals(sequence.predicate.apply(candidate))) {
                next = candidate;
                hasNext = true;
            }
        }
        return hasNext;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        hasNext = false;
        return next;
    }
}
