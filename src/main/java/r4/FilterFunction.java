package r4;

import java.util.function.Function;

/** Kind 0: whether an element is null. */
public final class FilterFunction implements Function {
    public final int kind;

    public FilterFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object element) {
        return element == null;
    }
}
