package r4;

import java.util.Iterator;

/** A sequence whose elements are computed as its iterator reaches them. */
public interface LazySequence {
    Iterator iterator();
}
