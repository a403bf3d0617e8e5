// Stand-in for the outside utility library (lansaren.util), which no registry serves.
package lansaren.util.collections.generated;

import java.util.ArrayList;
import java.util.Arrays;

public class ObjectArrayList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    public ObjectArrayList() {
    }

    public ObjectArrayList(int capacity) {
        super(capacity);
    }

    public ObjectArrayList(T[] items) {
        super(Arrays.asList(items));
    }
}
