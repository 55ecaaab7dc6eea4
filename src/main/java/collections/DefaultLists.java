package collections;

import java.util.Collections;
import java.util.List;

public final class DefaultLists {
    public static final List EMPTY = Collections.emptyList();

    private DefaultLists() {
    }
}
